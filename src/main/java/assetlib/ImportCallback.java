package assetlib;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.lansatro.animation2.R;

import io.reactivex.functions.Consumer;

import ru.prinoto.stickman.features.assetslibrary.AssetsLibraryActivity;

/**
 * Ends an import into the library: the progress dialog goes away and the list is read again.
 * Even kinds take the result (0 a cropped picture, 2 several pictures, 4 sounds, 5 one picture,
 * 7 a zip, 10 shared PNGs); a single picture in pick mode is returned to the caller at once. Odd
 * kinds and 6 take the error.
 */
public class ImportCallback implements Consumer<Object> {

    private final AssetsLibraryActivity mActivity;
    private final ProgressDialog mProgress;
    private final int mKind;

    public ImportCallback(AssetsLibraryActivity activity, ProgressDialog progress, int kind) {
        mActivity = activity;
        mProgress = progress;
        mKind = kind;
    }

    @Override
    public void accept(Object result) {
        if (mProgress.isShowing()) {
            mProgress.dismiss();
        }
        switch (mKind) {
            case 0:
            case 5:
                if (mActivity.pickMode) {
                    mActivity.finishWithImage((String) result);
                } else {
                    mActivity.loadItems();
                }
                break;
            case 2:
            case 4:
            case 7:
            case 10:
                mActivity.loadItems();
                break;
            case 8:
                Toast.makeText(mActivity, R.string.image_library_zip_failed, Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
