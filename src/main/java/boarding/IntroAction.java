package boarding;

import ru.prinoto.stickman.features.landing.onboarding.OBIntro;

/**
 * Steps of the intro. Action 0: a style was applied, the preview is redrawn. Action 1: the intro
 * scene is ready or a hint has finished, the intro moves to its next phase.
 */
public class IntroAction implements Runnable {

    private final OBIntro mActivity;
    private final int mAction;

    public IntroAction(OBIntro activity, int action) {
        mActivity = activity;
        mAction = action;
    }

    @Override
    public void run() {
        if (mAction == 1) {
            mActivity.phaseState.phase++;
        }
        mActivity.redrawStickman();
    }
}
