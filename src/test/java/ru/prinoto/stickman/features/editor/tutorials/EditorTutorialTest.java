/*
 * Checks the editor's first-launch tutorial and the seek bar range hint from the face dialog. The
 * @Before method builds a four-frame scene with a stickman, and MainEditor is started either with
 * EXTRA_FIRST_LAUNCH or without it. The tutorial test moves the hand through the presenter six
 * times, then follows the hints to the next-frame button and the play button, and checks the
 * stored flag at the end. Timed hints are reached by moving the main looper's clock with idleFor;
 * idle() runs only work that is already due.
 */
package ru.prinoto.stickman.features.editor.tutorials;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.lansatro.animation2.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.features.editor.MainEditor;
import ru.prinoto.stickman.features.preview.FullPreviewActivity;
import com.lansatro.commons.utils.PrefUtils;
import ru.prinoto.stickman.features.editor.widgets.presenters.SVPresenter;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.manifest.Manifest;

/** The editor's first-launch tutorial, its tips and the seek bar hint. */
@RunWith(RobolectricTestRunner.class)
public class EditorTutorialTest {

    private Scene mScene;

    @Before
    public void sceneWithAStickman() throws Exception {
        RuntimeEnvironment.getApplication();
        Manifest manifest = Manifest.getInstance();
        manifest.onAllTasksCompleted().blockingAwait();
        SceneManager.getInstance().mSceneLoader.loadEmptyScene();
        mScene = SceneManager.getInstance().getCurrentScene();
        // One frame with the stickman, then three more, for four frames in all.
        mScene.instantiateItemOnFrames(manifest.findItemByFullName("stickman:stickman"), new PointF(200, 300), mScene.getFrames());
        mScene.addFrame();
        mScene.addFrame();
        mScene.addFrame();
    }

    @Test
    public void firstLaunchOfTheEditorWalksTheTutorialAndShowsItsTips() {
        // EXTRA_FIRST_LAUNCH starts the tutorial; the second test starts the editor without it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainEditor.class)
                .putExtra(MainEditor.EXTRA_FIRST_LAUNCH, true);
        MainEditor editor = Robolectric.buildActivity(MainEditor.class, intent).setup().visible().get();
        idle();

        // the panels are hidden and the drawer locked until the user moves the stickman
        assertEquals(View.GONE, editor.mFramesContainer.getVisibility());
        assertEquals(View.GONE, editor.mControls.getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, editor.mDrawerLayout.getDrawerLockMode(android.view.Gravity.LEFT));

        SVPresenter presenter = editor.mStickmanView.mStickmanPresenter;
        // Each pass reads the hand's current position again, because the previous pass moved it,
        // then moves 15 px right and 10 px up in view coordinates by calling the presenter
        // directly.
        for (int i = 0; i < 6; i++) {
            UPoint hand = mScene.currentFrame().getUnits().get(0).mState.findPointById(4);
            float[] at = presenter.sceneToView(new float[]{hand.x, hand.y});
            presenter.onTouchDown(at);
            presenter.onTouchMove(new float[]{at[0] + 15, at[1] - 10});
            presenter.onTouchUp();
            idle();
            // After each of the first five moves the frames bar stays hidden; it is checked after
            // the sixth.
            if (i < 5) assertEquals(View.GONE, editor.mFramesContainer.getVisibility());
        }
        // six moves reveal the frames bar and point at the next-frame button
        assertEquals(View.VISIBLE, editor.mFramesContainer.getVisibility());
        // The hint appears after a delay, so the clock is moved 250 ms ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(View.VISIBLE, editor.mFullscreenHint.getVisibility());
        assertTrue(hintText(editor).contains(editor.getString(R.string.tips_select_next_frame)));

        // near the end of the frames the play button appears with its tip
        editor.mFullscreenHint.setVisibility(View.GONE);
        editor.mDualNav.mNextFrame.performClick();
        // 1100 ms lets the delayed controls and the play tip appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.VISIBLE, editor.mControls.getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.main_btn_play).getVisibility());
        // Undo stays INVISIBLE while play is shown.
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.main_btn_undo).getVisibility());
        assertEquals(View.VISIBLE, editor.mFullscreenHint.getVisibility());
        assertTrue(hintText(editor).contains(editor.getString(R.string.tips_watch_cartoon)));

        // a tap on the lit play button plays the cartoon, and the tutorial is over
        View play = editor.findViewById(R.id.main_btn_play);
        int[] at = new int[2];
        play.getLocationOnScreen(at);
        int[] hint = new int[2];
        editor.mFullscreenHint.getLocationOnScreen(hint);
        // The play button's centre in the hint's own coordinates: play at (600, 300) on screen, 48
        // px wide and high, with the hint at (0, 24), gives (624, 300).
        float x = at[0] + play.getWidth() / 2f - hint[0];
        float y = at[1] + play.getHeight() / 2f - hint[1];
        long t = SystemClock.uptimeMillis();
        // The tap goes to the full-screen hint, which covers the button.
        editor.mFullscreenHint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        editor.mFullscreenHint.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertEquals(View.GONE, editor.mFullscreenHint.getVisibility());
        Intent played = shadowOf(editor).getNextStartedActivity();
        assertEquals(FullPreviewActivity.class.getName(), played.getComponent().getClassName());
        assertNull(play.getTag());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The flag is stored, and reading the extra with a default of true and getting false shows
        // the extra was set to false.
        assertTrue(PrefUtils.getPrefs().getBoolean("simple_tutorial", false));
        assertFalse(editor.getIntent().getBooleanExtra(MainEditor.EXTRA_FIRST_LAUNCH, true));
    }

    @Test
    public void theFaceDialogsRangeHintPointsAtTheFramesBar() {
        MainEditor editor = Robolectric.buildActivity(MainEditor.class,
                new Intent(RuntimeEnvironment.getApplication(), MainEditor.class)).setup().visible().get();
        idle();
        String name = mScene.currentFrame().getUnits().get(0).getName();
        // The unit is selected by an event before the properties button opens its panel.
        EventBus.getDefault().post(new MainEditor.DoSelectUnitEvent(name));
        idle();
        editor.findViewById(R.id.main_btn_props).performClick();
        idle();
        editor.findViewById(R.id.prop_face).performClick();
        idle();

        Dialog faces = ShadowDialog.getLatestDialog();
        assertTrue(faces.isShowing());
        TextView rangeHint = faces.findViewById(R.id.face_method_hint);
        // The scene has four frames, and the hint is expected to mention 1 and 4.
        assertTrue(rangeHint.getText().toString().contains("1") && rangeHint.getText().toString().contains("4"));
        // A tap on the hint closes the face dialog and shows a popup with the seek bar range text.
        rangeHint.performClick();
        idle();

        assertFalse(faces.isShowing());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        TextView text = popup.getContentView().findViewById(R.id.hint_text);
        assertEquals(editor.getString(R.string.hint_seekbar_range), text.getText().toString());
    }

    /**
     * Text of every TextView under the full-screen hint, each followed by a newline, so contains()
     * can look for a tip.
     */
    private static String hintText(MainEditor editor) {
        StringBuilder sb = new StringBuilder();
        collect(editor.mFullscreenHint, sb);
        return sb.toString();
    }

    /**
     * Depth-first: a view's own text comes before its children's.
     */
    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    /**
     * Runs main-looper tasks that are already due without moving the clock; delayed hints need
     * idleFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
