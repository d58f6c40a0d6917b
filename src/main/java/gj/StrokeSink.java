package gj;

import android.view.View;

import com.lansatro.animation2.R;

import appcore.AppContext;

import ru.prinoto.stickman.editor2.bonepaper.BonePaperActivity;

/**
 * The document's reports to the screen: busy with a fill, a fill done, a fill that leaked out of
 * an open outline.
 */
public class StrokeSink {

    private final BonePaperActivity mActivity;

    public StrokeSink(BonePaperActivity activity, int kind) {
        mActivity = activity;
    }

    public void onBusyChanged(boolean busy) {
        if (mActivity.canvas != null) {
            mActivity.canvas.setEnabled(!busy);
        }
    }

    public void onFillFinished() {
        if (mActivity.document != null) {
            mActivity.paperHistory.sync(mActivity.document);
        }
        mActivity.documentChanged = true;
        mActivity.refreshPanelIfChanged();
        mActivity.updateControls();
        mActivity.canvas.invalidate();
    }

    /**
     * Flashes the error stripes for a moment.
     */
    public void onFillLeaked() {
        mActivity.errorStripeTop.setVisibility(View.VISIBLE);
        mActivity.errorStripeBottom.setVisibility(View.VISIBLE);
        mActivity.canvas.removeCallbacks(mActivity.hideTipRunnable);
        mActivity.canvas.postDelayed(mActivity.hideTipRunnable, 1500);
        AppContext.showToast(R.string.bone_paper_fill_leaked, 3);
    }
}
