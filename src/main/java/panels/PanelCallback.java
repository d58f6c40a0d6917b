/*
 * Makes a picked frame the frames panel's current one, then refreshes the panel and the editor's
 * controls.
 */
package panels;

import ru.prinoto.stickman.editor2.bonepaper.BonePaperActivity;

/**
 * The frames panel's link to the editor: a frame was picked.
 */
public class PanelCallback {

    private final BonePaperActivity mActivity;

    public PanelCallback(BonePaperActivity activity, int kind) {
        mActivity = activity;
    }

    public void onFrameSelected(int index) {
        // Does nothing while the panel or its frame model is absent.
        if (mActivity.framesPanel == null || mActivity.framesPanel.frameModel == null) return;
        mActivity.framesPanel.frameModel.current = index;
        mActivity.framesPanel.onItemsChanged();
        mActivity.updateControls();
    }
}
