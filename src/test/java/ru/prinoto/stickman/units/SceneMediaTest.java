/*
 * Builds a two-frame scene, makes it the current scene, and lets helpers from the background,
 * camera and sound screen tests edit it: a background is imported and moved over both frames, the
 * second frame is zoomed, and a music file is picked. The scene is saved and read back from the
 * returned path. Each read frame is compared with its in-memory original, and then the direction
 * of each movement is checked.
 */
package ru.prinoto.stickman.units;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.prinoto.stickman.SceneLoader;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.features.audio.SoundMakerActivityTest;
import ru.prinoto.stickman.features.background.BgAnimatorActivity2Test;
import ru.prinoto.stickman.features.camera.CameraAnimatorActivityTest;

/** The background, camera and sound screens fill one scene, which is saved and read back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class SceneMediaTest {

    @Test
    public void movingBackgroundCameraZoomAndMusicSurviveSaveAndReload() throws Exception {
        Scene scene = SceneLoader.createOneFrameScene();
        scene.addFrame();
        // pickMusic receives no scene, so the music can reach this scene only through the
        // manager's current scene.
        SceneManager.getInstance().setCurrentScene(scene);

        String bg = BgAnimatorActivity2Test.importAndMoveOverTwoFrames(scene);
        // The zoom helper acts on the current frame, so index 1 aims it at the second frame and
        // leaves the first with a zero camera move.
        scene.setCurrentIndex(1);
        CameraAnimatorActivityTest.zoomCurrentFrame(scene);
        String song = SoundMakerActivityTest.pickMusic(new File(StickmanApp.MUSIC, "tune.ogg"));

        String path = SceneHelper.performSave(scene, "media", new SceneHelper.SaveConfig());
        Scene loaded = SceneLoader.getSceneFromPath(path);

        assertEquals(2, loaded.getFramesNumber());
        for (int i = 0; i < 2; i++) {
            Frame saved = scene.getFrameByIndex(i);
            Frame read = loaded.getFrameByIndex(i);
            assertEquals(bg, read.getBg());
            assertEquals(saved.mBgMove, read.mBgMove);
            assertEquals(saved.mCameraMove, read.mCameraMove);
        }
        // the picture moved right on the first frame and down on the second
        assertTrue(loaded.getFrameByIndex(0).mBgMove.translate[0] > 0);
        assertEquals(0f, loaded.getFrameByIndex(0).mBgMove.translate[1], 0.001f);
        assertEquals(0f, loaded.getFrameByIndex(1).mBgMove.translate[0], 0.001f);
        assertTrue(loaded.getFrameByIndex(1).mBgMove.translate[1] > 0);
        // the camera zoomed on the second frame only
        assertTrue(loaded.getFrameByIndex(0).mCameraMove.isZero());
        // A threshold rather than an exact value, since the zoom amount comes from the helper.
        assertTrue(loaded.getFrameByIndex(1).mCameraMove.scale > 1.2f);

        assertTrue(loaded.mAudioData.isMusic());
        // The reloaded music path must equal the path pickMusic returned.
        assertEquals(song, loaded.mAudioData.mMusicPath);
        assertTrue(loaded.mAudioData.isValid());
    }
}
