package boarding;

import android.content.Intent;
import android.view.View;

import com.lansatro.commons.utils.Analytics;

import java.util.ArrayList;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.features.landing.onboarding.OBGoals;
import ru.prinoto.stickman.features.landing.onboarding.OBIntro;
import ru.prinoto.stickman.units.Unit;

/**
 * Clicks on the intro. Action 0 (next): the onboarding starts and goes on to the goals screen.
 * Actions 1 to 3 play the pulse, stack and sweep hints on the preview's units; without a ready
 * preview there is nothing to point at and the tap does nothing but end the auto-advance.
 */
public class IntroClick implements View.OnClickListener {

    private final OBIntro mActivity;
    private final int mAction;

    public IntroClick(OBIntro activity, int action) {
        mActivity = activity;
        mAction = action;
    }

    @Override
    public void onClick(View v) {
        if (mAction == 0) {
            mActivity.stopAnimations();
            StickmanApp.instance.onboarding.start();
            Analytics.event("onboarding_next", "screen", "intro");
            mActivity.startActivity(new Intent(mActivity, OBGoals.class));
            mActivity.finish();
            return;
        }
        // The user took over: no auto-advance any more.
        mActivity.handler.removeCallbacks(mActivity.autoAdvanceTask);
        ArrayList<Unit> targets = mActivity.prepareTargets();
        if (targets == null) {
            return;
        }
        if (mAction == 1) {
            mActivity.pulseHint.play(targets.get(0));
        } else if (mAction == 2) {
            mActivity.stackHint.play(targets);
        } else if (mAction == 3) {
            mActivity.sweepHint.play(targets);
        }
        mActivity.coordinator.refresh();
    }
}
