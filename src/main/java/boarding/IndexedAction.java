package boarding;

import android.view.View;

import ru.prinoto.stickman.features.landing.onboarding.OBIntro;

/**
 * Click on one of a row of buttons. Action 1: a style button of the intro picks that style.
 */
public class IndexedAction implements View.OnClickListener {

    private final int mIndex;
    private final int mAction;
    private final OBIntro mActivity;

    public IndexedAction(int index, int action, OBIntro activity) {
        mIndex = index;
        mAction = action;
        mActivity = activity;
    }

    @Override
    public void onClick(View v) {
        if (mAction == 1) {
            mActivity.styleIndex = mIndex;
            mActivity.applyStyleBlend(0f);
        }
    }
}
