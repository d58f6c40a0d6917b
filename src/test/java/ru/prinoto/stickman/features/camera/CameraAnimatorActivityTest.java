/*
 * Drives the camera animator screen through Robolectric. A multi-frame scene is set in
 * SceneManager, and drags on the camera view set each frame's camera move. The tween button opens
 * a range fragment, and reset and undo act on the current frame. The tests read results from the
 * frames' mCameraMove. open and zoomCurrentFrame are public static so other tests can open the
 * screen or zoom the current frame.
 */
package ru.prinoto.stickman.features.camera;

import static org.junit.Assert.*;
import static ru.prinoto.stickman.features.background.MediaTestSupport.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.prinoto.stickman.SceneLoader;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.core.PictureMove;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.widgets.rangeops.VisualRangeOpsFragment;

/**
 * The same fixed landscape screen as the background tests, so touch coordinates fall on the camera
 * view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class CameraAnimatorActivityTest {

    /**
     * Pans on the first and last frame, tweens the frame between, then a reset of the last frame
     * is taken back with undo.
     */
    @Test
    public void panTweenResetAndUndo() {
        // One frame plus two added frames gives three frames, indices 0 to 2.
        Scene scene = SceneLoader.createOneFrameScene();
        scene.addFrame();
        scene.addFrame();
        scene.setCurrentIndex(0);
        SceneManager.getInstance().setCurrentScene(scene);
        CameraAnimatorActivity act = open();

        // Frame 0 is panned 100 px right. After two next-frame clicks, frame 2 is panned 100 px
        // down, and frame 1 is left with no move.
        drag(act.mCameraView, 300, 300, 100, 0);
        act.mDualNav.mNextFrame.performClick();
        act.mDualNav.mNextFrame.performClick();
        idle();
        assertEquals(2, scene.getCurrentIndex());
        drag(act.mCameraView, 300, 300, 0, 100);
        // Clones keep the end values, because tween, reset and undo write into the frames' move
        // objects.
        PictureMove first = scene.getFrameByIndex(0).mCameraMove.clone();
        PictureMove last = scene.getFrameByIndex(2).mCameraMove.clone();
        assertTrue(first.translate[0] > 0 && first.translate[1] == 0);
        assertTrue(last.translate[0] == 0 && last.translate[1] > 0);
        assertTrue(scene.getFrameByIndex(1).mCameraMove.isZero());

        act.mTween.performClick();
        idle();
        VisualRangeOpsFragment range = (VisualRangeOpsFragment) act.getSupportFragmentManager().findFragmentByTag("range");
        // Values 1 to 3 cover all three frames. With no easing step, the middle frame gets half of
        // each end: half of the first x and half of the last y, within 0.5.
        range.mRangeBar.setRangePinsByValue(1, 3);
        range.mOk.performClick();
        idle();
        PictureMove middle = scene.getFrameByIndex(1).mCameraMove;
        assertEquals(first.translate[0] / 2, middle.translate[0], 0.5f);
        assertEquals(last.translate[1] / 2, middle.translate[1], 0.5f);

        // Reset zeroes only the current frame, frame 2. Undo brings its move back, and frame 0 is
        // untouched throughout.
        act.mReset.performClick();
        assertTrue(scene.getFrameByIndex(2).mCameraMove.isZero());
        assertTrue(act.mUndo.isEnabled());
        act.mUndo.performClick();
        assertEquals(last, scene.getFrameByIndex(2).mCameraMove);
        assertEquals(first, scene.getFrameByIndex(0).mCameraMove);
    }

    /** The range confirmed for a tween is offered again at the next tween. */
    @Test
    public void tweenRangeIsRememberedForTheNextTween() {
        Scene scene = SceneLoader.createOneFrameScene();
        scene.addFrame();
        scene.addFrame();
        scene.addFrame();
        SceneManager.getInstance().setCurrentScene(scene);
        CameraAnimatorActivity act = open();

        act.mTween.performClick();
        idle();
        VisualRangeOpsFragment range = (VisualRangeOpsFragment) act.getSupportFragmentManager().findFragmentByTag("range");
        // Values 2 to 4 are confirmed. When the tween reopens, the bar shows left index 1 and
        // right index 3, because indices run one below values.
        range.mRangeBar.setRangePinsByValue(2, 4);
        range.mOk.performClick();
        idle();
        act.mTween.performClick();
        idle();
        range = (VisualRangeOpsFragment) act.getSupportFragmentManager().findFragmentByTag("range");
        assertEquals(1, range.mRangeBar.getLeftIndex());
        assertEquals(3, range.mRangeBar.getRightIndex());
    }

    /** Opens the screen as the editor's setCamera does, on the scene in SceneManager. */
    public static CameraAnimatorActivity open() {
        CameraAnimatorActivity act = Robolectric.buildActivity(CameraAnimatorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CameraAnimatorActivity.class)).setup().visible().get();
        idle();
        return act;
    }

    /** A pinch zooms the camera on the current frame only. */
    public static void zoomCurrentFrame(Scene scene) {
        // The index is read before opening, and the pinch is then checked against that frame's
        // move.
        int current = scene.getCurrentIndex();
        CameraAnimatorActivity act = open();
        // Fingers 400 px apart around (500, 300) spread to 800 px, a factor of 2. The frame's
        // scale must end above 1.2.
        pinch(act.mCameraView, 500, 300, 400, 2f);
        idle();
        act.finish();
        assertTrue("zoomed: " + scene.getFrameByIndex(current).mCameraMove,
                scene.getFrameByIndex(current).mCameraMove.scale > 1.2f);
    }
}
