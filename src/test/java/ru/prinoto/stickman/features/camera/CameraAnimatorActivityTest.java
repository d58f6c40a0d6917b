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
import ru.prinoto.stickman.units.Scene;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class CameraAnimatorActivityTest {

    /** Opens the screen as the editor's setCamera does, on the scene in SceneManager. */
    public static CameraAnimatorActivity open() {
        CameraAnimatorActivity act = Robolectric.buildActivity(CameraAnimatorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CameraAnimatorActivity.class)).setup().visible().get();
        idle();
        return act;
    }

    /** A pinch zooms the camera on the current frame only. */
    public static void zoomCurrentFrame(Scene scene) {
        int current = scene.getCurrentIndex();
        CameraAnimatorActivity act = open();
        pinch(act.mCameraView, 500, 300, 400, 2f);
        idle();
        act.finish();
        assertTrue("zoomed: " + scene.getFrameByIndex(current).mCameraMove,
                scene.getFrameByIndex(current).mCameraMove.scale > 1.2f);
    }
}
