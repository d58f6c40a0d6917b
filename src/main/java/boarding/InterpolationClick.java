package boarding;

import android.view.View;

import com.lansatro.commons.utils.Analytics;

import ru.prinoto.stickman.features.landing.onboarding.OBInterpolation;

/**
 * Clicks on the interpolation screen. Action 0 (skip) and action 1 (next) end the screen.
 * Action 2 (play) starts the sequence, or stops the one that plays.
 */
public class InterpolationClick implements View.OnClickListener {

    private final OBInterpolation mActivity;
    private final int mAction;

    public InterpolationClick(OBInterpolation activity, int action) {
        mActivity = activity;
        mAction = action;
    }

    @Override
    public void onClick(View v) {
        mActivity.cancelPlayAnimation();
        if (mAction == 2) {
            if (mActivity.sequence != null) {
                mActivity.stopSequence();
            } else {
                SequencePlayer.start(mActivity);
            }
            return;
        }
        mActivity.stopSequence();
        Analytics.event(mAction == 0 ? "onboarding_skipped" : "onboarding_next", "screen", "interpolation");
        mActivity.finish();
    }
}
