/*
 * Walks through making a cartoon from the landing screen to a reopened save in one test, driving
 * real activities under Robolectric with native graphics so that screenshots show real drawing.
 * The landing activity's intent starts MainEditor; items are placed from the chooser, and the hand
 * is dragged with touch events mapped from scene to canvas coordinates. The scene is saved from
 * the side menu, the landing screen is resumed and its Saved tab lists the file, and a tap reloads
 * it into a new editor. Positions recorded along the way are compared with the reloaded frames.
 * Helpers find rows by their visible text and write PNG screenshots under target/screenshots.
 */
package ru.prinoto.stickman.features.editor;

import static ru.prinoto.stickman.host.Views.find;
import static ru.prinoto.stickman.host.MainLooper.idle;
import static ru.prinoto.stickman.host.MainLooper.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lansatro.animation2.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.features.landing.LandingActivity;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;

/**
 * Making a cartoon from the program's start: the Make tab's "New cartoon", a stickman and a ball
 * from the item chooser, a hand dragged on two frames, undo, save, and the Saved tab opening it
 * again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class MakeCartoonTest {

    /**
     * Full item names, used both to pick items and to find the units in frames.
     */
    private static final String STICKMAN = "stickman:stickman";
    private static final String BALL = "stickman:ball";
    /**
     * Point id read by hand() for the stickman's hand.
     */
    private static final int HAND = 4;

    @Test
    public void newCartoonWithTwoFramesIsSavedListedAndReopened() throws Exception {
        // commit() writes the preference at once, before the landing activity is built and reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("intro_tutorial_seen", true).commit();
        // The controller is kept so that the landing screen can be restarted and resumed after the
        // editor is closed.
        ActivityController<LandingActivity> landingCtl = Robolectric.buildActivity(LandingActivity.class).setup().visible();
        LandingActivity landing = landingCtl.get();
        idle();
        landing.findViewById(R.id.landing4_cartoon).performClick();
        // The intent the landing screen started is built into MainEditor at the next step, so the
        // editor gets the same extras.
        Intent toEditor = shadowOf(landing).getNextStartedActivity();
        assertEquals(MainEditor.class.getName(), toEditor.getComponent().getClassName());
        // The landing screen is paused and stopped, as it would be while the editor covers it.
        landingCtl.pause().stop();

        ActivityController<MainEditor> editorCtl = Robolectric.buildActivity(MainEditor.class, toEditor).setup().visible();
        MainEditor editor = editorCtl.get();

        // the item chooser: pack -> set -> item
        clickRow(items(editor), "stickman");
        clickRow(items(editor), "people");
        clickRow(items(editor), "stickman");
        clickRow(items(editor), "Back");
        clickRow(items(editor), "things");
        clickRow(items(editor), "ball");
        Scene scene = SceneManager.getInstance().getCurrentScene();
        assertTrue(scene.currentFrame().findUnitByExactName(STICKMAN).isPresent());
        assertTrue(scene.currentFrame().findUnitByExactName(BALL).isPresent());
        editor.findViewById(R.id.main_btn_insert).performClick();
        idle();

        // frame 1: the stickman's hand is dragged up; it turns around the elbow
        float[] start1 = xy(hand(scene.currentFrame()));
        // A drag of 20 left and 40 up in scene units; the hand must end more than 20 from where it
        // started.
        drag(editor, start1, -20, -40);
        float[] frame1Hand = xy(hand(scene.currentFrame()));
        assertTrue(dist(start1, frame1Hand) > 20);
        // The ball's base point is kept so it can be compared after the reload.
        float[] ballBase = xy(unit(scene.currentFrame(), BALL).getBasePoint());

        // frame 2, added by "next" on the last frame, starts as a copy; its hand goes further
        editor.mDualNav.mNextFrame.performClick();
        idle();
        // The new frame becomes index 1, and its hand is at frame 1's position within 0.01.
        assertEquals(2, scene.getFramesNumber());
        assertEquals(1, scene.getCurrentIndex());
        assertEquals(0, dist(frame1Hand, xy(hand(scene.currentFrame()))), 0.01);
        // Two drags on frame 2: the first sets frame2Hand, and the second is the one undo should
        // take back; frame 0's hand must not change.
        drag(editor, frame1Hand, 30, -20);
        float[] frame2Hand = xy(hand(scene.currentFrame()));
        assertTrue(dist(frame1Hand, frame2Hand) > 20);
        drag(editor, frame2Hand, 20, 30);
        assertTrue(dist(frame2Hand, xy(hand(scene.currentFrame()))) > 10);
        assertEquals(0, dist(frame1Hand, xy(hand(scene.getFrameByIndex(0)))), 0.01);

        // undo takes back the last drag only
        editor.findViewById(R.id.main_btn_undo).performClick();
        idle();
        // A single undo puts the hand back at frame2Hand, not at frame1Hand.
        assertEquals(0, dist(frame2Hand, xy(hand(scene.currentFrame()))), 0.01);
        // unit properties of the dragged stickman: flip mirrors it around its base, undo takes it back
        editor.findViewById(R.id.main_btn_props).performClick();
        idle();
        assertEquals(Panels.PANEL.UNIT, editor.mPanels.currentPanel());
        assertEquals("stickman", ((TextView) editor.findViewById(R.id.unit_props_caption)).getText().toString());
        screenshot(editor, "editor-1-unit-properties.png");
        float baseX = unit(scene.currentFrame(), STICKMAN).getBasePoint().x;
        editor.findViewById(R.id.prop_flip).performClick();
        idle();
        // Mirroring about the vertical line through the base: with baseX 300 and the hand at x
        // 280, the flipped hand is at 2 * 300 - 280 = 320.
        assertEquals(2 * baseX - frame2Hand[0], hand(scene.currentFrame()).x, 0.5);
        editor.findViewById(R.id.main_btn_undo).performClick();
        idle();
        assertEquals(0, dist(frame2Hand, xy(hand(scene.currentFrame()))), 0.01);
        editor.findViewById(R.id.main_btn_props).performClick();
        idle();
        // A second press of the properties button closes the panel.
        assertEquals(Panels.PANEL.NO, editor.mPanels.currentPanel());
        // The stage size is kept to check that the reload keeps it.
        int[] stage = {scene.mSize.w, scene.mSize.h};
        screenshot(editor, "editor-2-two-frames.png");

        // save from the side menu under a typed name
        editor.findViewById(R.id.main_btn_nav).performClick();
        idle();
        editor.findViewById(R.id.main_sidebar_save).performClick();
        idle();
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        ask.getInputEditText().setText("walk test");
        idle();
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        // The name typed as "walk test" is expected to be saved as "walk_test".
        File saved = new File(StickmanApp.getSaveArchiveName("walk_test"));
        // Saving finishes after posted work, so the test waits for both the archive file and the
        // "lastSaved" preference.
        waitFor(() -> saved.exists() && "walk_test".equals(
                PreferenceManager.getDefaultSharedPreferences(editor).getString("lastSaved", "")));
        editorCtl.pause().stop().destroy();

        // back on the landing screen, the Saved tab lists the scene
        landingCtl.restart().resume();
        idle();
        ViewPager pager = landing.findViewById(R.id.landing_pager);
        // Page 1 of the pager is the Saved tab.
        pager.setCurrentItem(1);
        idle();
        waitFor(() -> rowWithText(saved(landing), "walk_test") != null);
        screenshot(landing, "editor-3-saved-tab.png");

        // a tap opens it in the editor with the same frames
        SceneManager.getInstance().mSceneLoader.loadEmptyScene();
        clickRow(saved(landing), "walk_test");
        // The tap starts the editor after posted work, so the test waits for the started intent.
        waitFor(() -> shadowOf(landing).peekNextStartedActivity() != null);
        Intent reopen = shadowOf(landing).getNextStartedActivity();
        assertEquals(MainEditor.class.getName(), reopen.getComponent().getClassName());
        MainEditor again = Robolectric.buildActivity(MainEditor.class, reopen).setup().visible().get();
        idle();
        Scene loaded = SceneManager.getInstance().getCurrentScene();
        assertNotSame(scene, loaded);
        assertEquals(2, loaded.getFramesNumber());
        assertArrayEquals(stage, new int[]{loaded.mSize.w, loaded.mSize.h});
        Frame f1 = loaded.getFrameByIndex(0);
        Frame f2 = loaded.getFrameByIndex(1);
        assertEquals(2, f1.getUnits().size());
        // 0.5 is allowed for positions that went through save and load.
        assertEquals(0, dist(frame1Hand, xy(hand(f1))), 0.5);
        assertEquals(0, dist(frame2Hand, xy(hand(f2))), 0.5);
        assertEquals(0, dist(ballBase, xy(unit(f2, BALL).getBasePoint())), 0.5);
        screenshot(again, "editor-4-reopened.png");
    }

    private static float[] xy(UPoint p) {
        return new float[]{p.x, p.y};
    }

    /**
     * Euclidean distance between two (x, y) pairs.
     */
    private static float dist(float[] a, float[] b) {
        return (float) Math.hypot(a[0] - b[0], a[1] - b[1]);
    }

    private static Unit unit(Frame f, String name) {
        return f.findUnitByExactName(name).get();
    }

    private static UPoint hand(Frame f) {
        return unit(f, STICKMAN).findPointById(HAND);
    }

    /** A one-finger drag on the canvas from a scene point by (dx, dy) scene units. */
    private static void drag(MainEditor editor, float[] from, float dx, float dy) {
        // Coordinates are mapped with the presenter's sceneToView, so dx and dy are scene units
        // and not pixels.
        View canvas = editor.mStickmanView;
        long t = SystemClock.uptimeMillis();
        float[] a = editor.mStickmanView.mStickmanPresenter.sceneToView(from);
        float[] b = editor.mStickmanView.mStickmanPresenter.sceneToView(new float[]{from[0] + dx, from[1] + dy});
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a[0], a[1], 0));
        // Five moves split the path evenly: from (100, 100) to (100, 60) they pass y = 92, 84, 76,
        // 68, 60.
        for (int i = 1; i <= 5; i++) {
            float x = a[0] + (b[0] - a[0]) * i / 5f;
            float y = a[1] + (b[1] - a[1]) * i / 5f;
            // Event times grow by 20 ms per move, and ACTION_UP comes at 120 ms.
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, b[0], b[1], 0));
        idle();
    }

    private static View items(MainEditor editor) {
        return editor.findViewById(R.id.items_fragment);
    }

    private static View saved(LandingActivity landing) {
        ViewPager pager = landing.findViewById(R.id.landing_pager);
        // Only pages the ViewPager has created are its children, so null is returned if the list's
        // page does not exist yet.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View list = pager.getChildAt(i).findViewById(R.id.rv_container);
            if (list != null) return list;
        }
        return null;
    }

    private static void clickRow(View root, String text) throws Exception {
        waitFor(() -> rowWithText(root, text) != null);
        rowWithText(root, text).performClick();
        idle();
    }

    private static View rowWithText(View root, String text) {
        RecyclerView list = find(root, RecyclerView.class);
        // A missing list gives null, which lets waitFor keep polling.
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (hasText(row, text)) return row;
        }
        return null;
    }

    private static boolean hasText(View v, String text) {
        // A match needs a visible TextView whose text equals the given text exactly; ViewGroups
        // are searched depth first.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE
                && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (hasText(g.getChildAt(i), text)) return true;
        }
        return false;
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap has the decor view's size in pixels, and the whole window is drawn into it.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The path is relative to the working directory; mkdirs creates the folder on the first
        // call.
        File out = new File("target/screenshots/" + name);
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, fos));
        }
    }
}
