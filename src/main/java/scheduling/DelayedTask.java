package scheduling;

import ru.prinoto.stickman.features.landing.onboarding.OBIntro;

/**
 * Work the intro posts for later. Action 7 is the auto-advance: while the intro still runs and the
 * user has not tapped on, it plays the hint of the phase the intro is in.
 */
public class DelayedTask implements Runnable {

    private final OBIntro mActivity;
    private final int mAction;

    public DelayedTask(OBIntro activity, int action) {
        mActivity = activity;
        mAction = action;
    }

    @Override
    public void run() {
        if (mAction != 7 || !mActivity.running || mActivity.isFinishing()) {
            return;
        }
        int phase = Math.max(0, mActivity.phaseState.phase - 1);
        int[] buttons = {
                com.lansatro.animation2.R.id.boarding_pictures,
                com.lansatro.animation2.R.id.boarding_stack,
                com.lansatro.animation2.R.id.boarding_skelet
        };
        if (phase < buttons.length) {
            mActivity.findViewById(buttons[phase]).performClick();
        }
    }
}
