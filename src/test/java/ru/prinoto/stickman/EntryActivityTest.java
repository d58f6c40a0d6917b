/*
 * Opens files the way another app would, with a VIEW intent on EntryActivity, and checks where
 * each kind of file ends up. A custom item is copied and shown in ItemPreview, a scene is copied
 * and played in FullPreviewActivity, and backgrounds are copied as zips. An item that belongs to a
 * pack is refused. Test files are written into the emulated Download folder. The until helper
 * drives the app between assertions: each round waits for the Manifest's tasks, drains the main
 * looper and then checks a condition, so background loading and main-thread posts both get to run.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.lansatro.animation2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.prinoto.stickman.editor2.skeleton.data.CustomUnitIO;
import ru.prinoto.stickman.editor2.skeleton.model.EditUnit;
import ru.prinoto.stickman.editor2.skeleton.model.UnitDrawingScene;
import ru.prinoto.stickman.features.preview.FullPreviewActivity;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.manifest.Manifest;

/** Files opened with the program: a VIEW intent on EntryActivity, as another app sends it. */
@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    private File mDownloads;

    @Before
    public void setUp() {
        // Touching the application makes Robolectric create it before the Manifest is waited on.
        RuntimeEnvironment.getApplication();
        // Each test starts with the Manifest's pending tasks finished.
        Manifest.getInstance().onAllTasksCompleted().blockingAwait();
        mDownloads = new File(Environment.getExternalStorageDirectory(), "Download");
        mDownloads.mkdirs();
    }

    /** A custom item as the item editor saves it (off the main thread): a base point and one bone. */
    public static File makeItem(File dest, String name) throws Exception {
        // "@" is the pack of a custom item, and the three-argument form lets a test name a pack
        // instead.
        return makeItem(dest, name, "@");
    }

    static File makeItem(File dest, String name, String pack) throws Exception {
        // The item is saved on the io scheduler, and the test blocks until the saved file comes
        // back.
        return Single.fromCallable(() -> {
            UnitDrawingScene scene = UnitDrawingScene.getInstance();
            // UnitDrawingScene is a shared instance, so it is reset to drop anything left over
            // from an earlier call.
            scene.reset();
            EditUnit unit = scene.unit();
            // One point joined to the base point by an edge gives the single bone.
            unit.addPointWithEdge(unit.getBasePoint());
            unit.mMeta.name = name;
            return CustomUnitIO.save(dest.getPath(), name, pack, null, false, false, scene.assetsRepository());
        }).subscribeOn(Schedulers.io()).blockingGet();
    }

    public static EntryActivity open(File file) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        return Robolectric.buildActivity(EntryActivity.class, view).setup().get();
    }

    public static void until(BooleanSupplier done) throws InterruptedException {
        // A condition gets 20 seconds, and past that the assertTrue below fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Manifest.getInstance().onAllTasksCompleted().blockingAwait();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Short sleeps let work on other threads move on between rounds.
            Thread.sleep(20);
        }
    }

    @Test
    public void openedItemIsCopiedAndShownInItemPreview() throws Exception {
        File ati = makeItem(new File(mDownloads, "hero.ati"), "hero");

        EntryActivity entry = open(ati);
        // EntryActivity starts the preview only after background work, so the test waits for a
        // started activity.
        until(() -> shadowOf(entry).peekNextStartedActivity() != null);
        Intent preview = shadowOf(entry).getNextStartedActivity();
        assertEquals(ItemPreview.class.getName(), preview.getComponent().getClassName());
        // The item is named by pack and name: "@" then "hero".
        assertEquals("@:hero", preview.getStringExtra(ItemPreview.ITEM_EXTRA));
        assertTrue(entry.isFinishing());
        assertTrue(new File(StickmanApp.getCustomItemsDir(), "hero.ati").isFile());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.item_copied), ShadowToast.getTextOfLatestToast());

        ItemPreview shown = Robolectric.buildActivity(ItemPreview.class, preview).setup().visible().get();
        // The item reaches the preview scene after loading, so the test waits until the frame
        // holds one unit.
        until(() -> shown.mScene.currentFrame().getUnits().size() == 1);
        assertEquals("@:hero", SceneHelper.removeNumber(shown.mScene.currentFrame().getUnits().get(0).getName()));

        // the item editor's preview hands over the path of an item file
        File draft = makeItem(new File(mDownloads, "~preview.ati"), "~preview");
        // ITEM_EXTRA_PATH passes a file path instead of an item name.
        Intent byPath = new Intent(entry, ItemPreview.class).putExtra(ItemPreview.ITEM_EXTRA_PATH, draft.getPath());
        ItemPreview drafted = Robolectric.buildActivity(ItemPreview.class, byPath).setup().visible().get();
        until(() -> drafted.mScene.currentFrame().getUnits().size() == 1);
        assertEquals("@:~preview", SceneHelper.removeNumber(drafted.mScene.currentFrame().getUnits().get(0).getName()));
        // Once ItemPreview has loaded it, the draft file is gone.
        assertFalse(draft.exists());
    }

    @Test
    public void openedSceneIsCopiedAndPlayed() throws Exception {
        Scene scene = SceneLoader.createOneFrameScene();
        scene.addFrame();
        // The ball is placed at (100, 100) on every frame, so the second frame holds exactly one
        // unit.
        scene.instantiateItemOnFrames(Manifest.getInstance().findItemByFullName("stickman:ball"),
                new PointF(100, 100), scene.getFrames());
        scene.mLastSavedName = "walk";
        File ats = new File(mDownloads, "walk.ats");
        SceneHelper.performSave(scene, new SceneHelper.SaveConfig(), ats);

        EntryActivity entry = open(ats);
        until(() -> shadowOf(entry).peekNextStartedActivity() != null);
        Intent play = shadowOf(entry).getNextStartedActivity();
        assertEquals(FullPreviewActivity.class.getName(), play.getComponent().getClassName());
        // The copy keeps the file's name inside SAVED_DIR.
        assertTrue(new File(StickmanApp.SAVED_DIR, "walk.ats").isFile());
        // The played scene is SceneManager's current one. Its two frames and the ball on the
        // second show that the whole file was read.
        Scene played = SceneManager.getInstance().getCurrentScene();
        assertEquals(2, played.getFramesNumber());
        assertEquals(1, played.getFrames().get(1).getUnits().size());
    }

    @Test
    public void openedBackgroundsAreCopiedSideBySideAndAWrongFileIsRefused() throws Exception {
        // Counting first lets the test pass when backgrounds already exist.
        int before = listBgs();
        for (String name : new String[] {"sky", "sea"}) {
            File atb = new File(mDownloads, name + ".atb");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(atb))) {
                zip.putNextEntry(new ZipEntry("bg.jpg"));
                // A 16 by 9 JPEG is each archive's only entry, bg.jpg.
                android.graphics.Bitmap.createBitmap(16, 9, android.graphics.Bitmap.Config.RGB_565)
                        .compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, zip);
                zip.closeEntry();
            }
            open(atb);
            // Each background arrives in CUSTOM_BG_DIR under its own name with ".zip", so "sky"
            // and "sea" end up as separate files.
            until(() -> new File(StickmanApp.CUSTOM_BG_DIR, name + ".zip").isFile());
        }
        // Two more files show that the second background did not replace the first.
        assertEquals(before + 2, listBgs());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.bg_copied), ShadowToast.getTextOfLatestToast());

        // an item that belongs to a pack is not taken as a custom item
        File packItem = makeItem(new File(mDownloads, "cow.ati"), "cow", "farm.pack");
        EntryActivity entry = open(packItem);
        // A refused file starts no activity, so the test waits for EntryActivity to finish itself
        // instead.
        until(entry::isFinishing);
        assertNull(shadowOf(entry).getNextStartedActivity());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(StickmanApp.getCustomItemsDir(), "cow.ati").exists());
    }

    private static int listBgs() {
        // File.list returns null when the folder does not exist, which counts as zero.
        String[] bgs = new File(StickmanApp.CUSTOM_BG_DIR).list();
        return bgs == null ? 0 : bgs.length;
    }
}
