/*
 * Tests the interpolation debug strip, which MainEditor's current scene feeds. The @Before method
 * builds a two-frame scene whose stickman's hand differs between frames. open() starts
 * DebugIntActivity with a frame index, a unit name and an interframe count as extras. The tests
 * check how many frames the strip holds, how the interpolator button changes them, and that bad
 * extras make the activity finish.
 */
package ru.prinoto.stickman.features.editor.debug;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;

import com.lansatro.animation2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.manifest.Manifest;

/** The interpolation debug strip over the editor's current scene. */
@RunWith(RobolectricTestRunner.class)
public class DebugIntActivityTest {

    /**
     * Name of the stickman unit, read from frame 0 and passed as the "unit_name" extra.
     */
    private String mUnit;

    @Before
    public void sceneWithAMovingStickman() throws Exception {
        RuntimeEnvironment.getApplication();
        Manifest manifest = Manifest.getInstance();
        // blockingAwait waits until the manifest's loading tasks finish, so the stickman item can
        // be found.
        manifest.onAllTasksCompleted().blockingAwait();
        SceneManager.getInstance().mSceneLoader.loadEmptyScene();
        Scene scene = SceneManager.getInstance().getCurrentScene();
        scene.instantiateItemOnFrames(manifest.findItemByFullName("stickman:stickman"), new PointF(200, 300), scene.getFrames());
        scene.addFrame();
        // Only frame 1's hand moves, by (+40, -60), so any interpolation between the frames has a
        // visible effect.
        UPoint hand = scene.getFrameByIndex(1).getUnits().get(0).mState.findPointById(4);
        hand.x += 40;
        hand.y -= 60;
        mUnit = scene.getFrameByIndex(0).getUnits().get(0).getName();
    }

    /**
     * Frame index, unit name and interframe count go to the activity as extras; the looper is then
     * idled so the strip is built before the test reads it.
     */
    private DebugIntActivity open(int frame, String unit, int interframes) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DebugIntActivity.class)
                .putExtra("frame_index", frame).putExtra("unit_name", unit).putExtra("interframes", interframes);
        DebugIntActivity a = Robolectric.buildActivity(DebugIntActivity.class, i).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void stripShowsTheUnitBetweenTwoFramesAndTheButtonSwitchesTheInterpolator() {
        DebugIntActivity a = open(0, mUnit, 4);
        assertFalse(a.isFinishing());
        assertEquals(4, a.stripView.frames.size());
        assertTrue(a.titleView.getText().toString().contains(mUnit));
        assertTrue(a.interpolatorButton.getText().toString().contains(a.getString(R.string.debug_int_interp_constant)));
        // constant: the first pose is held
        float held = a.stripView.frames.get(3).mState.findPointById(4).x;
        // With the constant interpolator the fourth strip frame holds the first frame's x within
        // 0.01.
        assertEquals(a.stripView.frames.get(0).mState.findPointById(4).x, held, 0.01f);

        a.interpolatorButton.performClick();
        assertTrue(a.interpolatorButton.getText().toString().contains(a.getString(R.string.debug_int_interp_nlerp)));
        assertEquals(4, a.stripView.frames.size());
        // With nlerp the first and fourth strip frames must differ by more than 0.5 in x.
        assertNotEquals(a.stripView.frames.get(0).mState.findPointById(4).x, a.stripView.frames.get(3).mState.findPointById(4).x, 0.5f);

        // without interframes only the two key frames are drawn
        assertEquals(2, open(0, mUnit, 0).stripView.frames.size());
    }

    @Test
    public void badExtrasCloseTheScreen() {
        assertTrue(open(1, mUnit, 3).isFinishing());     // no frame after the last one
        // Negative index, empty name and unknown name also make the activity finish.
        assertTrue(open(-1, mUnit, 3).isFinishing());
        assertTrue(open(0, "", 3).isFinishing());
        assertTrue(open(0, "nobody", 3).isFinishing());
    }
}
