package ru.prinoto.stickman.utils;

import android.app.Activity;
import android.util.Log;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.UIUtils;

import io.reactivex.functions.Consumer;

import ru.prinoto.stickman.editor2.crop.CropActivity;

/**
 * A crop that failed: the progress dialog goes away, the user is told, and the screen closes
 * without a result.
 */
public class CropErrorHandler implements Consumer<Throwable> {

    private static final String TAG = "CropErrorHandler";

    private final CropActivity mActivity;

    public CropErrorHandler(CropActivity activity, int kind) {
        mActivity = activity;
    }

    @Override
    public void accept(Throwable e) {
        Log.e(TAG, "crop failed", e);
        mActivity.dismissProgress();
        UIUtils.niceToast(R.string.error, UIUtils.TOAST_KIND.ERROR);
        mActivity.setResult(Activity.RESULT_CANCELED);
        mActivity.finish();
    }
}
