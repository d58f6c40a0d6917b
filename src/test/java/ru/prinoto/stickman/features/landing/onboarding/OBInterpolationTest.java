/*
 * Takes the OBInterpolation screen through one full pass. It waits for the preview scene, then
 * checks that the left and right panels show that scene's first and last frames. It plays the move
 * and advances the looper clock until playback ends, then presses next. Play swaps the right panel
 * for a preview container, and the end of the move brings the panel and the play label back. The
 * shared ContentLoader entry is cleared afterwards so later tests start without it.
 */
package ru.prinoto.stickman.features.landing.onboarding;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lansatro.animation2.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.prinoto.stickman.ContentLoader;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.manifest.Manifest;

/** The interpolation screen: its panels show the move's poses, play runs the move between them, next ends it. */
@RunWith(RobolectricTestRunner.class)
public class OBInterpolationTest {

    @Test
    public void panelsShowThePosesPlayRunsTheMoveAndNextEndsTheScreen() throws Exception {
        // Makes sure the application exists before the manifest singleton is used. The manifest's
        // tasks must finish before the screen builds its scene.
        RuntimeEnvironment.getApplication();
        Manifest.getInstance().onAllTasksCompleted().blockingAwait();

        OBInterpolation screen = Robolectric.buildActivity(OBInterpolation.class,
                new Intent(RuntimeEnvironment.getApplication(), OBInterpolation.class)).setup().visible().get();
        // previewScene is filled asynchronously. Each pass, for up to ten seconds, runs the posted
        // main-thread tasks and sleeps 20 ms. The idle after the loop runs anything posted along
        // with the scene.
        long end = System.currentTimeMillis() + 10000;
        while (screen.previewScene == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Scene move = screen.previewScene;
        assertNotNull(move);
        assertTrue(move.getFramesNumber() > 1);
        // The left view draws through the same presenter object the screen holds.
        assertSame(screen.leftPresenter.svPresenter, screen.leftView.mStickmanPresenter);
        assertSame(move.getFrameByIndex(0), screen.leftPresenter.svPresenter.frame());
        assertSame(move.getFrameByIndex(move.getFramesNumber() - 1), screen.rightPresenter.svPresenter.frame());

        screen.findViewById(R.id.boarding4_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.sequence);
        assertEquals(View.VISIBLE, screen.rightPreviewContainer.getVisibility());
        assertEquals(View.GONE, screen.rightView.getVisibility());
        assertNotNull(screen.previewFragment.stickmanView);
        // Playback starts from frame 0 of the move.
        assertSame(move.getFrameByIndex(0), screen.sequence.presenter.frameSource.get());

        // 200 ms of looper time is enough to move past frame 0. The 30 s step must carry the move
        // to its end, where sequence is cleared and the index rests on the last frame: with 5
        // frames, index 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue("the move goes on", move.getCurrentIndex() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull("the move ran to its last frame", screen.sequence);
        assertEquals(move.getFramesNumber() - 1, move.getCurrentIndex());
        assertEquals(View.VISIBLE, screen.rightView.getVisibility());
        assertEquals(screen.getString(R.string.main_btns_play), screen.playButton.getText().toString());

        screen.findViewById(R.id.boarding4_next).performClick();
        assertTrue(screen.isFinishing());
        // Clears the shared loader state this screen set.
        ContentLoader.get().current = null;
    }
}
