/*
 * Runs the preview fragment's updater only when the preview view's size has changed since the last
 * layout pass.
 */
package ru.prinoto.stickman.features.landing.onboarding;

import android.view.ViewTreeObserver;

/**
 * Refits the pick screen's preview whenever its view is laid out at a new size.
 */
public class LayoutWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    private final OBPickItem.PreviewFragment mFragment;
    /**
     * Start at 0x0, so the first layout with a real size triggers a refit; a layout still at 0x0
     * does not.
     */
    private int mWidth;
    private int mHeight;

    public LayoutWatcher(OBPickItem.PreviewFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        if (mFragment.stickmanView == null) {
            return;
        }
        int w = mFragment.stickmanView.getWidth();
        int h = mFragment.stickmanView.getHeight();
        // For example, 1080x720 then 1080x720 again runs the updater once.
        if (w != mWidth || h != mHeight) {
            mWidth = w;
            mHeight = h;
            mFragment.updater.run();
        }
    }
}
