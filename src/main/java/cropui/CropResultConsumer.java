package cropui;

import android.app.Activity;
import android.content.Intent;

import io.reactivex.functions.Consumer;

import ru.prinoto.stickman.editor2.crop.CropActivity;

/**
 * Takes the finished crop. Kind 5 runs first and closes the progress dialog; kind 6 hands the
 * result to the caller and closes the screen.
 */
public class CropResultConsumer implements Consumer<Intent> {

    private final CropActivity mActivity;
    private final int mKind;

    public CropResultConsumer(CropActivity activity, int kind) {
        mActivity = activity;
        mKind = kind;
    }

    @Override
    public void accept(Intent result) {
        if (mKind == 5) {
            mActivity.dismissProgress();
        } else {
            mActivity.setResult(Activity.RESULT_OK, result);
            mActivity.finish();
        }
    }
}
