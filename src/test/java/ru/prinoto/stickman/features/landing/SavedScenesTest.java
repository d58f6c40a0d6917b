/*
 * Drives the landing screen's Saved tab and the editor's paste-scene action against two scenes
 * saved before each test: "alpha" with one frame and "beta" with three. Lists fill asynchronously,
 * so each check goes through waitFor, and rows are found by searching a RecyclerView's attached
 * children for a text. A row menu is the newest dialog, and its ListView entries are matched by
 * label. Setup resets the file provider and marks the tutorial as seen so LandingActivity stays on
 * its tabs. Teardown clears the billing rows that the paste test inserts.
 */
package ru.prinoto.stickman.features.landing;

import static ru.prinoto.stickman.host.MainLooper.idle;
import static ru.prinoto.stickman.host.MainLooper.waitFor;
import static ru.prinoto.stickman.host.Views.texts;
import static ru.prinoto.stickman.host.Views.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.example.subs3.billingv3.core.BillingClientLifecycle;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import ru.prinoto.stickman.host.FreshProcess;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.prinoto.stickman.SceneLoader;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.billing_v3.PurchaseFlowTest;
import ru.prinoto.stickman.billing_v3.onetime.PurchaseOneTimeActivity;
import ru.prinoto.stickman.features.editor.MainEditor;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.manifest.Manifest;

/**
 * The Saved tab's row menu (delete, share through the FileProvider) and pasting a saved scene
 * into the editor from the frames panel, which needs the full unlock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class SavedScenesTest {

    /**
     * The tutorial flag keeps LandingActivity from handing off to the tutorial, which StartTest
     * shows it does on a first run. The manifest reload blocks, so findItemByFullName in save can
     * resolve "stickman:ball".
     */
    @Before
    public void twoSavedScenes() throws Exception {
        FreshProcess.resetFileProvider();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("intro_tutorial_seen", true).commit();
        Manifest.getInstance().requestReload().blockingGet();
        save("alpha", 1);
        save("beta", 3);
    }

    /**
     * Saves a scene under name with frames frames in total. The ball is placed on the starting
     * frame before the rest are added, and the paste test later expects each of beta's three
     * frames to hold it. The thumb and preview are the one-pixel bitmap, so saving does not depend
     * on rendering.
     */
    private static void save(String name, int frames) throws Exception {
        Scene scene = SceneLoader.createOneFrameScene();
        scene.instantiateItemOnFrames(Manifest.getInstance().findItemByFullName("stickman:ball"),
                new PointF(100, 100), scene.getFrames());
        // The loop starts at 1 because the scene already has one frame: frames=3 adds two, and
        // frames=1 adds none.
        for (int i = 1; i < frames; i++) {
            scene.addFrame();
        }
        SceneHelper.SaveConfig config = new SceneHelper.SaveConfig();
        config.thumb = BitmapUtils.pixel;
        config.preview = BitmapUtils.pixel;
        SceneHelper.performSave(scene, name, config);
    }

    /**
     * Removes every inapp and subscription row, so the "all" purchase inserted by the paste test
     * cannot unlock anything in a later test.
     */
    @After
    public void unpay() {
        PurchaseFlowTest.inDb(dao -> {
            dao.deleteAllInapps();
            dao.deleteAllSubs();
        });
    }

    @Test
    public void rowMenuDeletesAndSharesScenes() throws Exception {
        // The permission is granted before the activity is built. The share step later writes a
        // copy of the archive into StickmanApp.EXTERNAL_UTIL.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().visible().get();
        ((ViewPager) landing.findViewById(R.id.landing_pager)).setCurrentItem(1);
        View saved = savedList(landing);
        waitFor(() -> row(saved, "alpha") != null && row(saved, "beta") != null);

        // Delete has to remove both the row and the archive file on disk, while beta's row stays.
        chooseFromRowMenu(saved, "alpha", landing.getString(R.string.delete));
        waitFor(() -> row(saved, "alpha") == null);
        assertFalse(new File(StickmanApp.getSaveArchiveName("alpha")).exists());
        assertNotNull(row(saved, "beta"));

        // Share must start a chooser that wraps an ACTION_SEND. Its stream is a content URI under
        // the app's FileProvider authority, and the path ends in the scene name plus ".ats".
        chooseFromRowMenu(saved, "beta", landing.getString(R.string.share));
        Intent chooser = shadowOf(landing).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.lansatro.animation2.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("beta.ats"));
        // The copy in EXTERNAL_UTIL has the same length as the saved archive, so the shared file
        // holds the whole archive.
        File copy = new File(StickmanApp.EXTERNAL_UTIL, "beta.ats");
        assertEquals(new File(StickmanApp.getSaveArchiveName("beta")).length(), copy.length());
    }

    @Test
    public void autosaveTileInARecycledRowOpensNoSceneMenu() throws Exception {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().visible().get();
        ((ViewPager) landing.findViewById(R.id.landing_pager)).setCurrentItem(1);
        View saved = savedList(landing);
        waitFor(() -> row(saved, "alpha") != null && row(saved, "beta") != null);

        // The autosaved scene shows under the localized autosaved label, not under its file name,
        // so the row is looked up by that string. ACTION_SAVED is broadcast so the open list picks
        // it up.
        save("aaa_autosaved", 1);
        LocalBroadcastManager.getInstance(landing).sendBroadcast(new Intent(SavedFragment.ACTION_SAVED));
        String autosaved = landing.getString(R.string.autosaved);
        waitFor(() -> row(saved, autosaved) != null);
        // Keeps the newest dialog before the long click. If the click opened a menu,
        // getLatestDialog would return a different instance and assertSame would fail.
        Dialog before = ShadowDialog.getLatestDialog();
        row(saved, autosaved).performLongClick();
        idle();
        assertSame("no row menu for the autosave tile", before, ShadowDialog.getLatestDialog());
        assertNotNull(row(saved, "alpha"));
        assertNotNull(row(saved, "beta"));
    }

    @Test
    public void pasteSceneNeedsTheFullUnlockAndAppendsTheSavedFrames() throws Exception {
        // The scene is made current before the editor is built, so the paste lands in this object
        // and its frame count can be read directly.
        Scene current = SceneLoader.createOneFrameScene();
        SceneManager.getInstance().setCurrentScene(current);
        MainEditor editor = Robolectric.buildActivity(MainEditor.class).setup().visible().get();
        idle();
        // Opens the frames panel, which holds the paste-scene button.
        editor.findViewById(R.id.main_btn_frame).performClick();

        // not paid: the purchase screen opens instead
        editor.findViewById(R.id.frame_ops_paste_scene).performClick();
        // The purchase screen is looked for in the application's started-activity queue.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PurchaseOneTimeActivity.class.getName(), next.getComponent().getClassName());
        // While unpaid, the paste adds no frames.
        assertEquals(1, current.getFramesNumber());

        // paid: the saved scenes come up in a dialog; a tap pastes one (on the first frame, before it)
        BillingClientLifecycle.getInstance(RuntimeEnvironment.getApplication()).dataSource.insertInapp("all").blockingAwait();
        editor.findViewById(R.id.frame_ops_paste_scene).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View dialogList = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        waitFor(() -> row(dialogList, "beta") != null);
        row(dialogList, "beta").performClick();
        // One existing frame plus beta's three gives 4. Indexes 0 to 2 must hold the ball, and
        // index 3, the original empty frame, must not. This shows the pasted frames go before the
        // current frame.
        waitFor(() -> current.getFramesNumber() == 4);
        for (int i = 0; i < 3; i++) {
            assertTrue(current.getFrameByIndex(i).findUnitByExactName("stickman:ball").isPresent());
        }
        assertFalse(current.getFrameByIndex(3).findUnitByExactName("stickman:ball").isPresent());
        // After the paste, the copy-paste buffer has no frame left to paste.
        assertFalse(SceneManager.getInstance().mCPBuffer.hasFrameToPaste());
    }

    /**
     * Long-clicks the row, takes the newest dialog as its menu, and clicks the first entry whose
     * item text equals action. getChildAt(i) is used as the view for position i, which holds only
     * while the menu list is not scrolled.
     */
    private static void chooseFromRowMenu(View list, String rowName, String action) {
        row(list, rowName).performLongClick();
        idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = find(menu.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < items.getCount(); i++) {
            if (action.equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        // Reached only when no entry's label matches.
        fail("no " + action + " in the menu");
    }

    /**
     * Returns the rv_container view from the first pager child that has one. It throws
     * AssertionError, with a message, when no page has that list.
     */
    private static View savedList(LandingActivity landing) {
        ViewGroup pager = landing.findViewById(R.id.landing_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View list = pager.getChildAt(i).findViewById(R.id.rv_container);
            if (list != null) return list;
        }
        throw new AssertionError("no Saved tab");
    }

    /**
     * Returns the first attached child of the first RecyclerView under root whose texts contain
     * text, or null. It also returns null while root has no RecyclerView yet, which lets waitFor
     * keep polling. Rows that are not attached count as absent.
     */
    private static View row(View root, String text) {
        RecyclerView list = find(root, RecyclerView.class);
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }
}
