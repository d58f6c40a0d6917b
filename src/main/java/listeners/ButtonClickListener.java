package listeners;

import android.view.View;

import ru.prinoto.stickman.features.editor.debug.DebugIntActivity;

/**
 * Click handler of the debug screen's buttons; the action number tells which button it is.
 * Action 0, the interpolator button, switches between constant (1) and nlerp (2) interpolation
 * and rebuilds the strip.
 */
public class ButtonClickListener implements View.OnClickListener {

    private final DebugIntActivity mActivity;
    private final int mAction;

    public ButtonClickListener(DebugIntActivity activity, int action) {
        mActivity = activity;
        mAction = action;
    }

    @Override
    public void onClick(View v) {
        if (mAction == 0) {
            mActivity.interpolationMode = mActivity.interpolationMode == 2 ? 1 : 2;
            mActivity.refresh();
        }
    }
}
