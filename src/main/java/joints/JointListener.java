package joints;

import ru.prinoto.stickman.features.landing.onboarding.OBIntro;

/**
 * Told when highlighted joints change; action 2 redraws the intro's preview.
 */
public class JointListener implements Runnable {

    private final OBIntro mActivity;
    private final int mAction;

    public JointListener(OBIntro activity, int action) {
        mActivity = activity;
        mAction = action;
    }

    @Override
    public void run() {
        if (mAction == 2) {
            mActivity.redrawStickman();
        }
    }
}
