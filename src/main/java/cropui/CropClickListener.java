package cropui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lansatro.commons.utils.UIUtils;

import java.io.IOException;

import ru.prinoto.stickman.editor2.crop.CropActivity;

/**
 * The crop screen's buttons. Kind 0 is the precise crop, kind 1 the simple crop, which in the
 * setup step becomes the "ready" button. A crop comes back to the activity as a result carrying
 * the PNG's path under "crop": request 223 for the precise crop, 222 for the simple one.
 */
public class CropClickListener implements View.OnClickListener {

    private final CropActivity mActivity;
    private final int mKind;

    public CropClickListener(CropActivity activity, int kind) {
        mActivity = activity;
        mKind = kind;
    }

    @Override
    public void onClick(View v) {
        if (mActivity.stage == 2) {
            mActivity.processPictures(mActivity.setupFragment.getBitmaps());
            return;
        }
        boolean precise = mKind == 0;
        try {
            String path = mActivity.cropFragment.cropToFile(precise);
            if (path == null) {
                return;
            }
            Intent result = new Intent();
            result.putExtra("crop", path);
            mActivity.onActivityResult(precise ? 223 : 222, Activity.RESULT_OK, result);
        } catch (IOException e) {
            UIUtils.unknownError(e);
        }
    }
}
