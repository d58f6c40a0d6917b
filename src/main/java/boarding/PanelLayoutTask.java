package boarding;

import android.view.View;

import ru.prinoto.stickman.features.landing.onboarding.OBInterpolation;

/**
 * Layout work of the interpolation screen's panels. As a layout listener of the panel row it
 * queues the activity's layout task. As a task: action 1 fits the right panel's scene to it again,
 * action 2 fits both panels, actions 3 and 4 size the panel row to the scene.
 */
public class PanelLayoutTask implements Runnable, View.OnLayoutChangeListener {

    private final OBInterpolation mActivity;
    private final int mAction;

    public PanelLayoutTask(OBInterpolation activity, int action) {
        mActivity = activity;
        mAction = action;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        mActivity.panelHandler.removeCallbacks(mActivity.layoutTask);
        mActivity.panelHandler.post(mActivity.layoutTask);
    }

    @Override
    public void run() {
        if (mAction == 1) {
            OBInterpolation.fitToView(mActivity.rightView);
            mActivity.rightView.redraw();
        } else if (mAction == 2) {
            OBInterpolation.fitToView(mActivity.leftView);
            OBInterpolation.fitToView(mActivity.rightView);
            mActivity.leftView.redraw();
            mActivity.rightView.redraw();
        } else {
            OBInterpolation.updatePanelHeight(mActivity);
        }
    }
}
