/*
 * Calls LocalBackup directly to check which files a backup takes and what a restore writes. Test
 * files are written into StickmanApp's folders. doArchiveBackup's zip is read back to compare its
 * entry names in order, and restoreBackupTask's progress list and the files on disk show what was
 * restored. The first test also checks that a throttled second backup throws and leaves the first
 * archive as it was.
 */
package ru.prinoto.stickman.features.backup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.reactivex.observers.TestObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.prinoto.stickman.StickmanApp;

/** What goes into a backup and what a restore writes back. */
@RunWith(RobolectricTestRunner.class)
public class LocalBackupRulesTest {

    @Test
    public void backupTakesUserScenesItemsAndBackgroundsAndRefusesToOverwriteWhenThrottled() throws Exception {
        RuntimeEnvironment.getApplication();
        // Names starting with "demo_" or "~" are expected to be left out, and the .zip background
        // is stored under a .atb name.
        write(new File(StickmanApp.SAVED_DIR, "walk.ats"), "scene");
        write(new File(StickmanApp.SAVED_DIR, "demo_intro.ats"), "demo");
        write(new File(StickmanApp.SAVED_DIR, "~autosave.ats"), "temp");
        write(new File(StickmanApp.CUSTOM_ITEMS_DIR, "robot.ati"), "item");
        write(new File(StickmanApp.CUSTOM_BG_DIR, "sky.zip"), "bg");
        File to = new File(StickmanApp.BACKUP_SAVED_DIR, "BACKUP_2.backup");

        TestObserver<File> archived = new TestObserver<>();
        // The observer gets one value per archived file, which is three here.
        LocalBackup.doArchiveBackup(to, true, archived);
        awaitTerminal(archived);
        archived.assertNoErrors().assertValueCount(3);
        // Entries are kept in order: scenes, then items, then backgrounds.
        assertEquals(List.of("walk.ats", "robot.ati", "sky.atb"), entries(to));

        try {
            // With throttling on, a second backup straight after the first throws
            // TooFrequentException on the call itself. The archive must still hold the same three
            // entries.
            LocalBackup.doArchiveBackup(to, true, new TestObserver<>());
            fail("a throttled backup must not replace an existing one");
        } catch (LocalBackup.TooFrequentException expected) {
            assertEquals(List.of("walk.ats", "robot.ati", "sky.atb"), entries(to));
        }
    }

    @Test
    public void restoreKeepsExistingFilesAndWritesNothingOutsideItsFolders() throws Exception {
        RuntimeEnvironment.getApplication();
        File mine = new File(StickmanApp.SAVED_DIR, "walk.ats");
        write(mine, "mine");
        File backup = new File(StickmanApp.BACKUP_SAVED_DIR, "BACKUP_3.backup");
        // The hand-made backup mixes an existing scene, a new one, an autosave, a name reaching
        // into the parent folder with "..", an item and a background.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(backup))) {
            put(zip, "walk.ats", "theirs");
            put(zip, "run.ats", "run");
            put(zip, "~autosave.ats", "temp");
            put(zip, "../escaped.ats", "evil");
            put(zip, "robot.ati", "item");
            put(zip, "sky.atb", "bg");
        }

        // toList().blockingGet gathers every progress value the restore emits.
        List<LocalBackup.BackupInfo> progress = LocalBackup.restoreBackupTask(backup).toList().blockingGet();

        LocalBackup.BackupInfo last = progress.get(progress.size() - 1);
        // The last value holds the totals. Only run.ats counts as a scene, because walk.ats
        // already exists and the autosave and the escaping name are skipped.
        assertEquals(2, progress.size());
        assertEquals(1, last.scenes);
        assertEquals(1, last.items);
        // The existing walk.ats keeps its own content, not the backup's.
        assertEquals("mine", read(mine));
        assertEquals("run", read(new File(StickmanApp.SAVED_DIR, "run.ats")));
        assertEquals("item", read(new File(StickmanApp.CUSTOM_ITEMS_DIR, "robot.ati")));
        assertFalse(new File(StickmanApp.SAVED_DIR, "~autosave.ats").exists());
        // The "../escaped.ats" entry would land beside SAVED_DIR in its parent folder, and nothing
        // may appear there.
        assertFalse(new File(new File(StickmanApp.SAVED_DIR).getParentFile(), "escaped.ats").exists());

        try {
            // A missing backup throws IllegalStateException from the call itself, before anything
            // is subscribed.
            LocalBackup.restoreBackupTask(new File(StickmanApp.BACKUP_SAVED_DIR, "none.backup"));
            fail("a missing backup must be refused");
        } catch (IllegalStateException expected) {
        }
    }

    private static void awaitTerminal(TestObserver<File> observer) throws InterruptedException {
        // The wait ends on completion, on an error, or after 20 seconds. A timeout does not fail
        // here; the value assertions after it do.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (observer.completions() == 0 && observer.errorCount() == 0 && System.nanoTime() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Names are returned in the order the zip's entries are stored.
     */
    private static List<String> entries(File zipFile) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> es = zip.entries();
            while (es.hasMoreElements()) {
                names.add(es.nextElement().getName());
            }
        }
        return names;
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
