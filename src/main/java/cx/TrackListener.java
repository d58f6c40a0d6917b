package cx;

import tools.DrawTool;

import ru.prinoto.stickman.editor2.bonepaper.BonePaperActivity;

/**
 * Hears the tool bar: a new tool ends any placement and refreshes the controls.
 */
public class TrackListener {

    private final BonePaperActivity mActivity;

    public TrackListener(BonePaperActivity activity, int kind) {
        mActivity = activity;
    }

    public void onToolChanged(DrawTool tool) {
        if (mActivity.maskMode) {
            mActivity.setSideMenuVisible(false);
        }
        mActivity.updateControls();
    }
}
