/*
 * Moves scenes and custom items between the app's directories and zip archives. archiveBackup
 * gathers files through collectBackupInfo and writes them flat into a zip under EXTERNAL_UTIL.
 * createBackupObservable and restoreFromBackup read a zip back. They unpack .ats entries into
 * SAVED_DIR and .ati entries into CUSTOM_ITEMS_DIR, but only when the target does not exist yet
 * and stays inside that directory according to isInsideDir. BackupInfo counts what was handled.
 * restoreLocalBackup3 runs the observable on an io thread and reports the outcome with dialogs,
 * analytics and a local broadcast.
 */
package ru.prinoto.stickman.backup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.inject.internal.Preconditions;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;
import com.lansatro.commons.utils.analytics2.Analytics2;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.utils.DialogUtils;

public class Backup {

    public static final String TAG = "stickman.backup";

    public static final String TEMP_BACKUP_NAME = "temp_backup";

    public static final String BACKUP_SAVED_DIR = StickmanApp.APP_DIR + "/BACKUP";

    /**
     * The check runs eagerly at call time, so a missing zip throws IllegalStateException before
     * subscribe instead of going through onError. One BackupInfo is shared across the whole loop,
     * and each onNext gets a copy, so an observer on another thread sees a fixed snapshot of the
     * running counts.
     */
    public static Observable<BackupInfo> createBackupObservable(File zip) {
        Preconditions.checkState(zip.exists() && zip.isFile());
        BackupInfo info = new BackupInfo();

        return Observable.create(emitter1 -> {
            try (ZipFile file = new ZipFile(zip)) {
                Enumeration<? extends ZipEntry> entries = file.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();

                    // restore every scene that doesn't exist locally yet
                    if (entry.getName().endsWith(".ats") && !entry.getName().startsWith("~")) {

                        File sceneFile = new File(StickmanApp.SAVED_DIR, entry.getName());
                        // Skips an entry whose canonical path would leave SAVED_DIR, for example a
                        // name containing "../". It also never overwrites an existing scene.
                        if (!isInsideDir(StickmanApp.SAVED_DIR, sceneFile) || sceneFile.exists()) {
                            continue;
                        }
                        ZipUtils.unpack(zip.getAbsolutePath(), entry.getName(), StickmanApp.SAVED_DIR);
                        info.scenes++;
                        emitter1.onNext(info.copy());

                    } else if (entry.getName().endsWith(".ati")) {

                        File userItem = new File(StickmanApp.CUSTOM_ITEMS_DIR, entry.getName());
                        if (!isInsideDir(StickmanApp.CUSTOM_ITEMS_DIR, userItem) || userItem.exists()) {
                            continue;
                        }
                        ZipUtils.unpack(zip.getAbsolutePath(), entry.getName(), StickmanApp.CUSTOM_ITEMS_DIR);
                        info.items++;
                        emitter1.onNext(info.copy());

                    }
                }

                // Only reached when the whole archive was walked. A failure anywhere, including
                // inside isInsideDir, goes to tryOnError, which does nothing if the subscriber is
                // already disposed.
                emitter1.onComplete();
            } catch (Exception e) {
                emitter1.tryOnError(e);
            }
        });
    }

    public static Pair<BackupInfo, File> archiveBackup(String name, boolean isTemp) throws Exception {
        File backup = new File(StickmanApp.EXTERNAL_UTIL, name);
        // For a temp backup, an existing file makes the call fail with TooFrequentException. For
        // any other name, an old file at that path is deleted and recreated.
        if (isTemp && backup.exists()) {
            throw new TooFrequentException();
        }
        backup.delete();
        boolean creationResult = backup.createNewFile();
        if (!creationResult) {
            throw new IOException();
        }

        BackupInfo info = new BackupInfo();
        info.name = name;

        // Counting fills info.scenes and info.items. bgs is never incremented here, so isEmpty
        // depends on those two counts only.
        Set<File> filesToZip = collectBackupInfo(info);
        if (info.isEmpty()) {
            throw new NothingToBackupException();
        }

        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(backup));
        try {
            for (File f : filesToZip) {
                // Each entry uses only the file name, so the zip is flat and a restore recreates
                // each file directly in its target directory.
                ZipEntry entry = new ZipEntry(f.getName());
                zos.putNextEntry(entry);
                try (FileInputStream in = new FileInputStream(f)) {
                    IOUtils.copyLarge(in, zos);
                }
                zos.closeEntry();
            }
        } finally {
            // Closing the stream writes the zip's central directory. closeQuietly swallows any
            // error from that close, so such an error does not reach the caller.
            IOUtils.closeQuietly(zos);
        }

        return new Pair<>(info, backup);
    }

    /**
     * Synchronous counterpart of createBackupObservable with the same skip rules. The one
     * difference is that it also restores .ats entries whose names start with "~".
     */
    public static BackupInfo restoreFromBackup(File file) throws IOException {
        BackupInfo info = new BackupInfo();
        try (ZipFile zipFile = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();

                if (entry.getName().endsWith(".ats")) {
                    File sceneFile = new File(StickmanApp.SAVED_DIR, entry.getName());
                    if (!isInsideDir(StickmanApp.SAVED_DIR, sceneFile) || sceneFile.exists()) {
                        continue;
                    }
                    ZipUtils.unpack(file.getAbsolutePath(), entry.getName(), StickmanApp.SAVED_DIR);
                    info.scenes++;

                } else if (entry.getName().endsWith(".ati")) {
                    File userItem = new File(StickmanApp.CUSTOM_ITEMS_DIR, entry.getName());
                    if (!isInsideDir(StickmanApp.CUSTOM_ITEMS_DIR, userItem) || userItem.exists()) {
                        continue;
                    }
                    ZipUtils.unpack(file.getAbsolutePath(), entry.getName(), StickmanApp.CUSTOM_ITEMS_DIR);
                    info.items++;
                }
            }
        }
        return info;
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. Appending the
     * separator stops a sibling directory from matching as a plain prefix. For example, with base
     * /a/saved, the target /a/saved/x.ats passes and /a/saved2/x.ats fails.
     */
    private static boolean isInsideDir(String dir, File target) throws IOException {
        String base = new File(dir).getCanonicalPath();
        String path = target.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * An error shows a general error dialog that finishes the activity. Completion shows the
     * success dialog, logs the event and sends "action_saved" through LocalBroadcastManager to
     * in-app receivers of that action.
     */
    public static void restoreLocalBackup3(Activity activity, File file) {

        Consumer<BackupInfo> onNext = (BackupInfo info) -> Log.d(TAG, "accept: " + info.toString());
        Consumer<Throwable> onError = (Throwable e) -> {
            Log.e(TAG, "backup error ", e);
            DialogUtils.showGeneralErrorDialog(activity, activity.getString(R.string.error_unknown),
                    null, activity::finish, true);
            Analytics2.event("backup_restore_local_fail");
        };
        Action onComplete = () -> {
            showSuccessDialog(activity, file.getName());
            Analytics2.event("backup_restore_local_success", true);
            Intent intent = new Intent("action_saved");
            LocalBroadcastManager.getInstance(StickmanApp.sInstance).sendBroadcast(intent);
        };

        createBackupObservable(file)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onNext, onError, onComplete);
    }

    public static void restoreLocalBackup(Activity activity, File file) {
    }

    /**
     * Counters for one backup or restore. bgs is copied, checked and summed, but nothing in this
     * class increments it.
     */
    public static class BackupInfo {
        public String name;
        public int scenes;
        public int items;
        public int bgs;

        /**
         * Field-by-field snapshot used for each onNext, so later increments don't change values
         * already emitted.
         */
        BackupInfo copy() {
            BackupInfo copy = new BackupInfo();
            copy.name = name;
            copy.scenes = scenes;
            copy.items = items;
            copy.bgs = bgs;
            return copy;
        }

        public boolean isEmpty() {
            return scenes == 0
                    && items == 0
                    && bgs == 0;
        }

        public boolean isMany() {
            // Counts all three kinds together. For example, 6 scenes and 4 items give 10, which
            // counts as many.
            return (scenes + items + bgs) >= 10;
        }

        @Override
        public String toString() {
            return StickmanApp.sGson.toJson(this);
        }
    }

    /**
     * Adds to the existing counts in info rather than resetting them. A scene is any .ats file not
     * starting with "demo_" or "~". Every entry listed in CUSTOM_ITEMS_DIR is taken, whatever its
     * extension. listFiles returns null for a missing directory, and that case is treated as
     * empty.
     */
    public static Set<File> collectBackupInfo(BackupInfo info) {
        Set<File> result = new HashSet<>();

        File[] scenes = new File(StickmanApp.SAVED_DIR).listFiles();
        if (scenes != null) {
            for (File scene : scenes) {
                if (scene.getName().endsWith(".ats")
                        && !scene.getName().startsWith("demo_")
                        && !scene.getName().startsWith("~")) {
                    result.add(scene);
                    info.scenes++;
                }
            }
        }

        File[] items = new File(StickmanApp.CUSTOM_ITEMS_DIR).listFiles();
        if (items != null) {
            for (File item : items) {
                result.add(item);
                info.items++;
            }
        }

        return result;
    }

    /**
     * Returns the fixed temp backup path under EXTERNAL_UTIL, creating an empty file there if none
     * exists. deleteTempFile removes the same path.
     */
    public static File ensureTempFile() throws IOException {
        File file = new File(StickmanApp.EXTERNAL_UTIL, Backup.TEMP_BACKUP_NAME);
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    public static void deleteTempFile() {
        new File(StickmanApp.EXTERNAL_UTIL, Backup.TEMP_BACKUP_NAME).delete();
    }

    public static void showBackupNotification(String filename) {
    }

    public static class NothingToBackupException extends Exception {

    }

    public static class TooFrequentException extends Exception {

    }

    public static void showSuccessDialog(Activity activity, String filename) {
        // Blanks the temp name, so the message's format argument becomes an empty string instead
        // of that internal name.
        if (Backup.TEMP_BACKUP_NAME.equals(filename)) {
            filename = ""; // do not show temp filename, its not friendly
        }

        String message = String.format(activity.getString(R.string.backup_dialog_msg_restored), filename);
        // Touching outside the dialog cannot cancel it. OK dismisses it, and any dismissal
        // finishes the activity.
        new MaterialDialog.Builder(activity)
                .title(R.string.success)
                .content(message)
                .canceledOnTouchOutside(false)
                .backgroundColor(activity.getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(activity.getResources().getColor(R.color.bright_blue))
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> dialog.dismiss())
                .dismissListener(dialog -> activity.finish())
                .show();
    }

}
