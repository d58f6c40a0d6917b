/*
 * Receives the result of a library job and updates the screen. After a deletion the activity
 * reloads. Lists that were read go to the matching adapter, and the empty view is updated only for
 * the adapter the list currently shows.
 */
package assetlib;

import android.view.View;
import android.widget.Toast;

import com.lansatro.animation2.R;

import java.util.List;

import io.reactivex.functions.Consumer;

import ru.prinoto.stickman.features.assetslibrary.AssetsLibraryActivity;

/**
 * Results of the library's own work: 0 and 2 a deleted picture or sound, 4 the sounds read,
 * 6 the pictures read. Odd kinds take the error.
 */
public class ItemMenuCallback implements Consumer<Object> {

    private final AssetsLibraryActivity mActivity;
    private final int mKind;

    public ItemMenuCallback(AssetsLibraryActivity activity, int kind) {
        mActivity = activity;
        mKind = kind;
    }

    @Override
    public void accept(Object result) {
        switch (mKind) {
            case 0:
            case 2:
                mActivity.loadItems();
                break;
            case 4:
                // For kinds 4 and 6 the result must be a List.
                show(mActivity.soundAdapter, (List<?>) result);
                break;
            case 6:
                show(mActivity.imageAdapter, (List<?>) result);
                break;
            default:
                Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void show(ImageListAdapter adapter, List<?> items) {
        adapter.setItems(items);
        // Both tabs load into their own adapters, so the empty view follows only the one on
        // screen; the other tab's result just waits in its adapter.
        if (mActivity.assetsList.getAdapter() == adapter) {
            mActivity.emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
