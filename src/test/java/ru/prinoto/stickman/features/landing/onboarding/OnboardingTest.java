/*
 * Robolectric tests of the onboarding chain from the goals screen to the editor. Setup waits for
 * the manifest's pending tasks and copies the demos, which puts the intro scene archive in place.
 * One test marks the onboarding active, answers a goal, polls the practice activity until it
 * finishes, checks that it opened the editor with the first-launch flag on the intro scene, and
 * then feeds its OK result back to the goals screen, which ends the onboarding. The other test
 * checks that both screens close at once when the onboarding is not active or the intro archive is
 * gone.
 */
package ru.prinoto.stickman.features.landing.onboarding;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansatro.animation2.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.features.editor.MainEditor;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.manifest.Manifest;

/** The goals screen and the practice it leads to, the way the onboarding chains them. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Before
    public void programStarted() throws Exception {
        RuntimeEnvironment.getApplication();
        // the program copies its demos, the intro scene among them, at start
        Manifest.getInstance().onAllTasksCompleted().blockingAwait();
        StickmanApp.copyDemosIfNeeded();
    }

    /**
     * Stores ACTIVE under the onboarding state key with commit(), which writes synchronously, so
     * an activity built right after on the same thread reads the new state.
     */
    private static void onboardingStartedByTheIntro() {
        RuntimeEnvironment.getApplication().getSharedPreferences(Onboarding.PREFS, Context.MODE_PRIVATE)
                .edit().putInt(Onboarding.KEY_STATE, Onboarding.ACTIVE).commit();
    }

    @Test
    public void aGoalLeadsToThePracticeWhichOpensTheEditorTutorialOnTheIntroScene() throws Exception {
        onboardingStartedByTheIntro();
        // setup() takes the activity through create, start and resume, and visible() attaches its
        // window so the choice views take clicks.
        ActivityController<OBGoals> goalsCtl = Robolectric.buildActivity(OBGoals.class,
                new Intent(RuntimeEnvironment.getApplication(), OBGoals.class)).setup().visible();
        OBGoals goals = goalsCtl.get();
        // Posted main-thread work runs before the check, and the screen must still be open because
        // the state was set to ACTIVE above.
        idle();
        assertFalse(goals.isFinishing());
        // Each choice is a container with its own text and image children, so the lookup goes
        // through the choice's id first.
        TextView fun = goals.findViewById(R.id.boarding3_choice_fun).findViewById(R.id.boarding3_choice_text);
        assertEquals(goals.getString(R.string.boarding3_choice_fun), fun.getText().toString());
        assertNotNull(((ImageView) goals.findViewById(R.id.boarding3_choice_learn).findViewById(R.id.boarding3_choice_image)).getDrawable());

        // Tapping a goal records the answer and starts the practice; that intent is kept and later
        // used to build the practice.
        goals.findViewById(R.id.boarding3_choice_fun).performClick();
        assertTrue(goals.answered);
        Intent practiceIntent = shadowOf(goals).getNextStartedActivity();
        assertEquals(OBPracticeMove.class.getName(), practiceIntent.getComponent().getClassName());
        // A second tap must start nothing, because the answered flag is already set.
        goals.findViewById(R.id.boarding3_choice_learn).performClick();
        assertNull("one answer only", shadowOf(goals).getNextStartedActivity());

        ActivityController<OBPracticeMove> practiceCtl = Robolectric.buildActivity(OBPracticeMove.class, practiceIntent).setup();
        OBPracticeMove practice = practiceCtl.get();
        // The practice finishes only after background work, so the loop drains the main looper and
        // sleeps 20 ms per turn, stopping after 10 seconds so the assertion below reports the
        // failure instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!practice.isFinishing() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(practice.isFinishing());
        Intent editor = shadowOf(practice).getNextStartedActivity();
        assertEquals(MainEditor.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getBooleanExtra(MainEditor.EXTRA_FIRST_LAUNCH, false));
        // The practice left the intro scene loaded in SceneManager: two frames, with the built-in
        // stickman as the first unit of frame 0.
        Scene intro = SceneManager.getInstance().getCurrentScene();
        assertEquals(2, intro.getFramesNumber());
        assertEquals("stickman:stickman", intro.getFrameByIndex(0).getUnits().get(0).getName());
        assertEquals(Activity.RESULT_OK, shadowOf(practice).getResultCode());

        // the practice's result closes the goals screen, and the onboarding is over
        shadowOf(goals).receiveResult(practiceIntent, Activity.RESULT_OK, null);
        // Lets the goals screen handle the delivered result before its state is checked.
        idle();
        assertTrue(goals.isFinishing());
        assertFalse(StickmanApp.instance.onboarding.isAvailable());
        // A freshly built goals screen now closes at once, because the onboarding is no longer
        // available.
        assertTrue(Robolectric.buildActivity(OBGoals.class).setup().get().isFinishing());
    }

    @Test
    public void screensCloseWhenTheOnboardingIsNotRunningOrTheIntroSceneIsMissing() throws Exception {
        // not started by the intro
        assertTrue(Robolectric.buildActivity(OBGoals.class).setup().get().isFinishing());

        // without the intro scene the practice tells the error and closes
        OBPracticeMove.introSingle = null;
        // The delete must succeed, which holds only because setup copied the demos and the
        // "~intro" archive exists.
        assertTrue(new File(StickmanApp.getSaveArchiveName("~intro")).delete());
        OBPracticeMove practice = Robolectric.buildActivity(OBPracticeMove.class).setup().get();
        long end = System.currentTimeMillis() + 10000;
        while (!practice.isFinishing() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(practice.isFinishing());
        // On failure the practice starts no editor, returns RESULT_CANCELED and leaves the
        // onboarding available.
        assertNull(shadowOf(practice).getNextStartedActivity());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(practice).getResultCode());
        assertTrue(StickmanApp.instance.onboarding.isAvailable());
        OBPracticeMove.introSingle = null;
    }

    /**
     * Runs every task that is due now on the paused main looper; the looper clock does not move,
     * which is why the polling loops also sleep.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
