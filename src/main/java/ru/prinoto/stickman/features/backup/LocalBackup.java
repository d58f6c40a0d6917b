/*
 * Packs user scene, custom item and background files into one zip archive, and restores scenes and
 * items from such an archive, reporting through RxJava streams. Archiving collects matching files
 * from three fixed directories into one merged Observable. Each file is written as a zip entry on
 * the io scheduler, and the zip is closed when the stream completes or fails. Restoring walks the
 * archive's entries only once something subscribes. It unpacks each scene or item whose target
 * path lies inside its directory and does not exist yet, and emits running counts as BackupInfo
 * snapshots.
 */
package ru.prinoto.stickman.features.backup;

import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.StickmanApp;

public class LocalBackup {

    public static final String TAG = "stickman.backup";

    /**
     * Counts of scenes, items and backgrounds plus a name; during restore it is also the progress
     * value sent to subscribers.
     */
    public static class BackupInfo {
        public String name;
        public int scenes;
        public int items;
        public int bgs;

        /**
         * Returns a separate instance, so each emitted progress value keeps its own counts while
         * the restore goes on incrementing the original.
         */
        BackupInfo copy() {
            BackupInfo res = new BackupInfo();
            res.set(this);
            return res;
        }

        public boolean isEmpty() {
            return scenes == 0 && items == 0 && bgs == 0;
        }

        public boolean isMany() {
            // Example: 4 scenes, 3 items and 3 backgrounds sum to 10, so this is true; a total of
            // 9 gives false.
            return scenes + items + bgs >= 10;
        }

        public void set(BackupInfo backupInfo) {
            name = backupInfo.name;
            scenes = backupInfo.scenes;
            items = backupInfo.items;
            bgs = backupInfo.bgs;
        }

        @Override
        public String toString() {
            return StickmanApp.sGson.toJson(this);
        }
    }

    static class TooFrequentException extends Exception {

    }

    /**
     * With throttle set, an existing target file aborts with TooFrequentException; otherwise any
     * old file is deleted and a fresh empty one created. Nothing is written until subscribe, and
     * the zip stream is owned here and closed by the completion or error callbacks.
     */
    static void doArchiveBackup(File to, boolean throttle, Observer<File> sub) throws IOException, TooFrequentException {
        if (throttle && to.exists()) {
            // prevent from too frequent backups
            throw new TooFrequentException();
        }

        to.delete();
        if (!to.createNewFile()) {
            throw new IOException();
        }

        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(to));
        Observable<File> mergedObervable = makeBackupInfoObservable();

        // Entries are written in this callback on the io scheduler, before observeOn moves the
        // later notifications to the main thread; a name containing ".zip", as background files
        // have, is stored with ".atb" instead.
        mergedObervable.subscribeOn(Schedulers.io()).doOnNext(file -> {
            String name = file.getName().replace(".zip", ".atb");
            ZipEntry ze = new ZipEntry(name);
            zip.putNextEntry(ze);

            try (FileInputStream in = new FileInputStream(file)) {
                IOUtils.copyLarge(in, zip);
            }
            zip.closeEntry();

        }).observeOn(AndroidSchedulers.mainThread()).
                doOnComplete(() -> IOUtils.closeQuietly(zip)).doOnError(e -> IOUtils.closeQuietly(zip)).subscribe(sub);
    }

    private static Observable<File> makeBackupInfoObservable() {
        // Scene files are picked by the ".ats" suffix, skipping names that start with "demo_" or
        // "~".
        FilenameFilter filter = (dir, filename) -> filename.endsWith(".ats") && !filename.startsWith("demo_") && !filename.startsWith("~");

        File savedDir = new File(StickmanApp.SAVED_DIR);
        File[] sceneZipFiles = savedDir.listFiles(filter);
        FilenameFilter itemFilter = (dir, filename) -> filename.endsWith(".ati");
        File[] itemFiles = new File(StickmanApp.CUSTOM_ITEMS_DIR).listFiles(itemFilter);
        FilenameFilter bgFilter = (dir, filename) -> filename.endsWith(".zip");
        File[] bgFiles = new File(StickmanApp.CUSTOM_BG_DIR).listFiles(bgFilter);

        return Observable.mergeArray(Observable.fromArray(sceneZipFiles),
                Observable.fromArray(itemFiles), Observable.fromArray(bgFiles));
    }

    private static boolean isInsideDir(File dir, File target) throws IOException {
        String base = dir.getCanonicalPath();
        String path = target.getCanonicalPath();
        // A trailing separator is added to the base so that a sibling such as "/saved2/a" does not
        // match "/saved"; because canonical paths are compared, an entry like "../x.ats" resolves
        // outside and gives false.
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Throws IllegalStateException at call time if from is not an existing file; all unpacking is
     * deferred until subscription.
     */
    static Observable<BackupInfo> restoreBackupTask(File from) {
        Preconditions.checkState(from.exists() && from.isFile());

        // Created once per call, outside the emitter, so the counts accumulate over every entry of
        // the archive.
        BackupInfo integralInfo = new BackupInfo();

        return Observable.create(e -> {
            try (ZipFile zip = new ZipFile(from)) {
                Enumeration<? extends ZipEntry> es = zip.entries();
                while (es.hasMoreElements()) {
                    ZipEntry entry = es.nextElement();
                    if (entry.getName().endsWith(".ats") && !entry.getName().startsWith("~")) {
                        File targetFile = new File(StickmanApp.SAVED_DIR, entry.getName());
                        // Files already present are left untouched and are not counted.
                        if (isInsideDir(new File(StickmanApp.SAVED_DIR), targetFile) && !targetFile.exists()) {
                            ZipUtils.unpack(from.getAbsolutePath(), entry.getName(), StickmanApp.SAVED_DIR);

                            integralInfo.scenes++;

                            e.onNext(integralInfo.copy());
                        }
                    } else if (entry.getName().endsWith(".ati")) {
                        File targetFile = new File(StickmanApp.CUSTOM_ITEMS_DIR, entry.getName());
                        if (isInsideDir(new File(StickmanApp.CUSTOM_ITEMS_DIR), targetFile) && !targetFile.exists()) {
                            ZipUtils.unpack(from.getAbsolutePath(), entry.getName(), StickmanApp.CUSTOM_ITEMS_DIR);

                            integralInfo.items++;

                            e.onNext(integralInfo.copy());
                        }
                    }
                }

                e.onComplete();
            } catch (Exception ex) {
                // tryOnError passes the failure on only while the subscriber is still active, so
                // an exception after disposal goes no further.
                e.tryOnError(ex);
            }
        });
    }

}
