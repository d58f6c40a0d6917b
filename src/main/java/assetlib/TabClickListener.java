/*
 * Handles the library's tab and add buttons for one activity. Switching tabs stores the category
 * on the activity (1 for pictures, 2 for sounds), refreshes the tab look and reloads. The add
 * button starts a content picker, and the activity receives its result under the request code.
 */
package assetlib;

import android.content.Intent;
import android.view.View;

import appcore.AppContext;

import ru.prinoto.stickman.features.assetslibrary.AssetsLibraryActivity;

/**
 * 0 shows the pictures, 1 the sound effects; 2 asks another app for files to add to the shown
 * tab: pictures or zips of pictures come back as request 1, sounds as request 3.
 */
public class TabClickListener implements View.OnClickListener {

    private final AssetsLibraryActivity mActivity;
    private final int mKind;

    public TabClickListener(AssetsLibraryActivity activity, int kind) {
        mActivity = activity;
        mKind = kind;
    }

    @Override
    public void onClick(View v) {
        if (mKind == 0 || mKind == 1) {
            int category = mKind == 0 ? 1 : 2;
            // Tapping the tab already shown does nothing, which avoids a needless reload.
            if (mActivity.category != category) {
                mActivity.category = category;
                mActivity.updateTabs();
                mActivity.loadItems();
            }
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The add button follows the tab in view, not its own kind.
        if (mActivity.category == 2) {
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            AppContext.startForResult(mActivity, intent, 3);
        } else {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/zip"});
            // Several files may be chosen unless the activity is limited to cropping one
            // rectangle.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !mActivity.cropRectangleOnly);
            AppContext.startForResult(mActivity, intent, 1);
        }
    }
}
