/*
 * Waits until the library list has a width, then sets the grid to as many thumbnail columns as
 * fit, never fewer than the minimum, and stops listening.
 */
package listeners;

import android.view.ViewTreeObserver;

import ru.prinoto.stickman.features.assetslibrary.AssetsLibraryActivity;

/**
 * Once the library list is measured, fits as many thumbnail columns as its width holds.
 */
public class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    private final AssetsLibraryActivity mActivity;

    public PreDrawListener(AssetsLibraryActivity activity, int minColumns) {
        mActivity = activity;
        mMinColumns = minColumns;
    }

    private final int mMinColumns;

    @Override
    public boolean onPreDraw() {
        int width = mActivity.assetsList.getWidth();
        // Before layout the width is 0; the listener stays for the next pass.
        if (width <= 0) {
            return true;
        }
        mActivity.assetsList.getViewTreeObserver().removeOnPreDrawListener(this);
        // A width of 1000 with 240 px thumbs gives 4 columns.
        mActivity.gridLayoutManager.setSpanCount(Math.max(mMinColumns, width / Math.max(1, mActivity.thumbSize)));
        return true;
    }
}
