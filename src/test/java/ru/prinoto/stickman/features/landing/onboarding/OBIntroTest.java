/*
 * Walks the OBIntro screen through its phases on the sample scene, advancing the looper clock so
 * hints that run on a timer end without waiting in real time. The phase count is 1 once the scene
 * is ready. Each hint button, once its hint has finished, moves it on: pictures with the pulse to
 * 2, stack with the stack hint to 3, skelet with the sweep to 4. Next then turns the app's
 * onboarding on and starts OBGoals, which must not finish at once.
 */
package ru.prinoto.stickman.features.landing.onboarding;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lansatro.animation2.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.prinoto.stickman.ContentLoader;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.manifest.Manifest;

/** The intro: its hints play on the sample project, and its next step starts the onboarding. */
@RunWith(RobolectricTestRunner.class)
public class OBIntroTest {

    @Test
    public void hintsPlayOnTheSampleAndNextStartsTheOnboardingWithTheGoals() throws Exception {
        RuntimeEnvironment.getApplication();
        Manifest.getInstance().onAllTasksCompleted().blockingAwait();

        OBIntro intro = Robolectric.buildActivity(OBIntro.class,
                new Intent(RuntimeEnvironment.getApplication(), OBIntro.class).putExtra("onboarding_source", "test"))
                .setup().visible().get();
        long end = System.currentTimeMillis() + 10000;
        // playback is set asynchronously, so the test polls for it the same way the other
        // onboarding tests do.
        while (intro.playback == null && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        idle();
        assertNotNull(intro.previewFragment.stickmanView);
        assertEquals(intro.getString(R.string.ob_intro_message), ((TextView) intro.findViewById(R.id.boarding_message)).getText().toString());
        assertEquals(View.GONE, intro.findViewById(R.id.boarding_style_rail).getVisibility());
        // Phase 1 means the scene is loaded and no hint has run yet.
        assertEquals("the intro scene is ready", 1, intro.phaseState.phase);

        intro.findViewById(R.id.boarding_pictures).performClick();
        // The pulse runs on a target and turns on joint highlighting in the preview. Two seconds
        // of looper time are enough for it to end.
        assertTrue(intro.pulseHint.running);
        assertNotNull(intro.pulseHint.target);
        assertTrue(intro.playback.presenter.options.highlightJoints);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(intro.pulseHint.running);
        assertEquals(2, intro.phaseState.phase);

        intro.findViewById(R.id.boarding_stack).performClick();
        // While the stack hint runs, it is the coordinator's active hint with a positive count.
        // Sixty seconds let it finish, which clears active.
        assertTrue(intro.stackHint.count > 0);
        assertSame(intro.stackHint, intro.coordinator.active);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNull(intro.coordinator.active);
        assertEquals(3, intro.phaseState.phase);

        intro.findViewById(R.id.boarding_skelet).performClick();
        // The sweep hint is visible right after the click and gone after two seconds.
        assertTrue(intro.sweepHint.visible);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(intro.sweepHint.visible);
        // the sweep blended the preview into the final style
        assertEquals(0xfffafafa, intro.playback.presenter.options.backgroundColor);
        assertEquals(4, intro.phaseState.phase);

        // Onboarding is off before next, so the following assertion shows that next turned it on.
        assertFalse(StickmanApp.instance.onboarding.isActive());
        intro.findViewById(R.id.boarding_next).performClick();
        assertTrue(intro.isFinishing());
        assertTrue(StickmanApp.instance.onboarding.isActive());
        Intent goals = shadowOf(intro).getNextStartedActivity();
        assertEquals(OBGoals.class.getName(), goals.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(OBGoals.class, goals).setup().get().isFinishing());
        ContentLoader.get().current = null;
    }

    /**
     * Runs only main-looper tasks already due. Timed work needs idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
