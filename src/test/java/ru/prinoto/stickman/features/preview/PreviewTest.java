/*
 * Robolectric tests of playing saved scenes in FullPreviewActivity. openSavedTwoFrameScene builds
 * a two-frame stickman scene, with optional generated music, saves it and loads it back through
 * SceneManager; it is public so other tests can use it. waitFor polls a condition while draining
 * the main looper. The tests check that the plain preview generates and plays the in-between movie
 * and replays it with sound, that the variable-speed editor regenerates the movie after the speed
 * curve changes, and that the ads layout shows until a no-ads purchase is stored. The last test
 * clears the purchase records in a finally block.
 */
package ru.prinoto.stickman.features.preview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lansatro.animation2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.prinoto.stickman.CartoonStage;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.SquareBanner;
import ru.prinoto.stickman.billing_v3.PurchaseFlowTest;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.features.audio.AudioManager;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.features.effects.varspeed.VariableSpeedView;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.SceneUndoManager;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.units.scene.SceneConfig;
import ru.prinoto.stickman.utils.AdsUtils;
import ru.prinoto.stickman.utils.IntentConnections;

/** Playing a saved scene in FullPreviewActivity, plain and with the variable-speed editor. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    @Before
    public void startProgram() {
        RuntimeEnvironment.getApplication();
        // The built-in stickman item is looked up by name below, so the manifest must be ready.
        Manifest.getInstance().onAllTasksCompleted().blockingAwait();
    }

    /** A saved two-frame scene with the built-in stickman raising a hand, opened as the Saved tab opens it. */
    public static Scene openSavedTwoFrameScene(SceneConfig.Speed speed) throws Exception {
        return openSavedTwoFrameScene(speed, false);
    }

    /** The same with a second of music picked for the scene's sound. */
    public static Scene openSavedTwoFrameScene(SceneConfig.Speed speed, boolean withMusic) throws Exception {
        Manifest manifest = Manifest.getInstance();
        Scene scene = new Scene();
        scene.addFrame();
        // The stickman is placed at (300, 300) on the scene's only frame. The next addFrame gives
        // frame 1 its own copy, which the test reads as unit 0.
        scene.instantiateItemOnFrames(manifest.findItemByFullName("stickman:stickman"), new PointF(300, 300), scene.getFrames());
        scene.addFrame();
        Unit man = scene.getFrameByIndex(1).getUnits().get(0);
        // Moving point 4 up by 60 makes the two frames differ, so the in-between frames carry
        // motion.
        man.mState.findPointById(4).y -= 60;
        scene.mConfig.mSpeed = speed;
        if (withMusic) {
            File music = new File(StickmanApp.MUSIC, "tone.wav");
            // Needs ffmpeg on the PATH. It writes a one-second 440 Hz sine WAV at 22050 Hz into
            // the music dir; inheritIO sends ffmpeg's errors to the test output, and a non-zero
            // exit fails the test.
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=1",
                    "-ar", "22050", music.getPath()).inheritIO().start();
            assertEquals(0, ffmpeg.waitFor());
            AudioManager.getInstance().setModeMusic(scene.mAudioData, music.getPath());
        }
        // The scene is saved under "two frames" with default SaveConfig and loaded back, so
        // callers get the scene as the app loads it and not the one built here.
        String path = SceneHelper.performSave(scene, "two frames", new SceneHelper.SaveConfig());
        return SceneManager.getInstance().loadSceneAsync(path).blockingGet();
    }

    /**
     * Checks the condition first, then sleeps 5 ms and idles the looper. It fails after 60,000 ms
     * of counted sleeps, that is 12,000 turns; an interrupt becomes an AssertionError.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        // the looper clock stands still while the test waits, so the wait counts its own sleeps
        for (int waited = 0; !condition.getAsBoolean(); waited += 5) {
            assertTrue("timed out waiting for " + what, waited < 60_000);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void savedSceneIsGeneratedAndPlayedToTheEnd() throws Exception {
        Scene saved = openSavedTwoFrameScene(SceneConfig.Speed.FAST, true);
        // an interstitial was just shown, so none is due and the preview asked without ads has none
        AdsUtils.onInterstitialShown(false);
        // With its third argument true this intent gets the plain preview fragment; the ads test
        // passes false and gets SimplePreviewAdsFragment.
        Intent play = IntentConnections.play(RuntimeEnvironment.getApplication(), false, true, 0, saved.lastIndex());
        FullPreviewActivity activity = Robolectric.buildActivity(FullPreviewActivity.class, play).setup().get();

        SimplePreviewFragment fragment = (SimplePreviewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The exact class is compared, because the ads fragment also passes as a
        // SimplePreviewFragment.
        assertEquals(SimplePreviewFragment.class, fragment.getClass());
        SimplePreviewPresenter presenter = fragment.presenter();

        waitFor("the movie", () -> presenter.getMovieSync() != null);
        Scene movie = presenter.getMovieSync();
        // one in-between run of the chosen speed from frame 0 to frame 1
        assertEquals(SceneConfig.Speed.FAST.mInterframesNumber, movie.getFramesNumber());
        // playback starts by itself once the movie is made and runs to the last frame
        waitFor("the first playback", () -> movie.isEnd() && fragment.mOverlayCont.getVisibility() == View.VISIBLE);
        TextView tap = fragment.mTap;
        assertEquals(activity.getString(R.string.tap_to_replay), tap.getText().toString());

        // a tap replays it from the start, frame after frame
        List<Integer> shown = new ArrayList<>();
        boolean[] heard = {false};
        tap.performClick();
        waitFor("the replay", () -> presenter.mPlayerUseCase.isTicking());
        waitFor("the end of the replay", () -> {
            int i = movie.getCurrentIndex();
            heard[0] |= AudioManager.getInstance().isPlayingOrRecording();
            if (shown.isEmpty() || shown.get(shown.size() - 1) != i) {
                shown.add(i);
            }
            return movie.isEnd() && !presenter.mPlayerUseCase.isTicking();
        });
        // More than half of the frames are seen, in rising order, so playback stepped through them
        // instead of jumping to the end.
        assertTrue("frames advance one by one: " + shown, shown.size() > movie.getFramesNumber() / 2);
        for (int i = 1; i < shown.size(); i++) {
            assertTrue(shown.get(i) > shown.get(i - 1));
        }
        // The stickman presenter shows the movie's current frame, the last one.
        assertSame(movie.currentFrame(), presenter.stickmanPresenter().frame());
        // the scene's music plays with the frames and stops with them
        assertTrue(heard[0]);
        assertFalse(AudioManager.getInstance().isPlayingOrRecording());
        SeekBar seek = fragment.mSeekBar;
        // At the end the seek bar sits above 80.
        assertTrue(seek.getProgress() > 80);
        assertEquals(View.VISIBLE, fragment.mOverlayCont.getVisibility());
    }

    @Test
    public void speedCurveChangesTheMovieAndItPlaysAtThatSpeed() throws Exception {
        Scene saved = openSavedTwoFrameScene(SceneConfig.Speed.FAST);
        // as the editor opens the speed editor
        saved.getUndoManager().commit(SceneUndoManager.WHAT.SPEED_EFFECTS);
        Intent speeds = new Intent(RuntimeEnvironment.getApplication(), FullPreviewActivity.class);
        speeds.putExtra(FullPreviewActivity.EXTRA_VARSPEEDS, true);
        FullPreviewActivity activity = Robolectric.buildActivity(FullPreviewActivity.class, speeds).setup().get();
        VarSpeedFragment fragment = (VarSpeedFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The default stage holds the movie as a future; isDone and get read it once it is
        // generated.
        CartoonStage stage = CartoonStage.defaultStage();

        waitFor("the movie at the scene's speed", () -> stage.getMovie().isDone() && fragment.mVSPlay.getVisibility() == View.VISIBLE);
        Scene normal = stage.getMovie().get();
        assertEquals(SceneConfig.Speed.FAST.mInterframesNumber, normal.getFramesNumber());
        waitFor("its playback", () -> normal.isEnd());
        // Apply stays hidden until the speed curve is changed.
        assertEquals(View.GONE, fragment.mVSApply.getVisibility());

        // the user drags the start of the speed curve down to about twice as slow
        VariableSpeedView curveView = fragment.mVarSpeedView;
        // The curve's first point is set to the height for speed 2 in the view, and onUp starts
        // the same update as a finger lifting.
        BezierPoint start = ToolsManager.getCurrentTool().mCommand.mCurve.getPoints().get(0);
        start.y = VariableSpeedView.speedToY(2f, curveView.getHeight());
        curveView.mVectorSurface.mOnTouchListener.onUp();
        shadowOf(Looper.getMainLooper()).idle();
        // The first fine speed value read from the scene's speed modifier must be within 0.05 of
        // 2.
        float chosen = saved.mSpeedModifier.getFineSpeedValues(2)[0];
        assertEquals(2f, chosen, 0.05f);
        assertEquals(View.VISIBLE, fragment.mVSApply.getVisibility());

        fragment.mVSApply.performClick();
        waitFor("the movie at the new speed", () -> stage.getMovie().isDone() && stage.getMovie() != null
                && fragment.mVSPlay.getVisibility() == View.VISIBLE);
        Scene slower = stage.getMovie().get();
        assertNotSame(normal, slower);
        // The new frame count is the FAST count times the chosen speed, truncated; for example, 10
        // in-between frames at 1.98 give 19.
        assertEquals((int) (SceneConfig.Speed.FAST.mInterframesNumber * chosen), slower.getFramesNumber());
        waitFor("its playback", () -> slower.isEnd());
    }

    @Test
    public void previewCarriesAdsUntilTheNoAdsPurchase() throws Exception {
        // FASTEST keeps the movie short, so it reaches its end quickly.
        Scene saved = openSavedTwoFrameScene(SceneConfig.Speed.FASTEST);
        Intent play = IntentConnections.play(RuntimeEnvironment.getApplication(), false, false, 0, saved.lastIndex());
        try {
            FullPreviewActivity withAds = Robolectric.buildActivity(FullPreviewActivity.class, play).setup().get();
            Fragment shown = withAds.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals(SimplePreviewAdsFragment.class, shown.getClass());
            // The ads fragment puts a SquareBanner into ad_fragment_subst as a child fragment.
            assertTrue(shown.getChildFragmentManager().findFragmentById(R.id.ad_fragment_subst) instanceof SquareBanner);
            Scene[] movie = {null};
            waitFor("the played movie", () -> (movie[0] = ((SimplePreviewFragment) shown).presenter().getMovieSync()) != null
                    && movie[0].isEnd() && ((SimplePreviewFragment) shown).mOverlayCont.getVisibility() == View.VISIBLE);
            // no interstitial ever loads here, so the end of the movie leaves the preview open
            assertFalse(withAds.isFinishing());
            // The remove-ad button starts the purchase screen, compared by component with
            // IntentConnections.purchase.
            shown.requireView().findViewById(R.id.preview_remove_ad).performClick();
            assertEquals(IntentConnections.purchase(withAds).getComponent(), shadowOf(withAds).getNextStartedActivity().getComponent());

            // With a stored "noads_sub" purchase, the same intent now opens the plain preview
            // fragment.
            PurchaseFlowTest.storePurchase("noads_sub");
            FullPreviewActivity paid = Robolectric.buildActivity(FullPreviewActivity.class, play).setup().get();
            assertEquals(SimplePreviewFragment.class, paid.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        } finally {
            // Both in-app and subscription records are deleted even when an assertion fails, so
            // later tests start without the purchase.
            PurchaseFlowTest.inDb(dao -> {
                dao.deleteAllInapps();
                dao.deleteAllSubs();
            });
        }
    }
}
