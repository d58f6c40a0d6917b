package boarding;

import android.util.Log;
import android.widget.Toast;

import com.lansatro.animation2.R;

import io.reactivex.functions.Consumer;
import presenter.StickmanPresenter;
import ru.prinoto.stickman.features.landing.onboarding.OBInterpolation;
import ru.prinoto.stickman.units.Scene;

/**
 * Result of loading the move of the interpolation screen. Action 0 (loaded): the left panel shows
 * the move's first frame and the right panel its last one. Action 1 (failed): the error is told
 * and the panels stay empty.
 */
public class LoadCallback implements Consumer<Object> {

    private static final String TAG = "LoadCallback";

    private final OBInterpolation mActivity;
    private final int mAction;

    public LoadCallback(OBInterpolation activity, int action) {
        mActivity = activity;
        mAction = action;
    }

    @Override
    public void accept(Object value) {
        if (mAction == 1) {
            Log.e(TAG, "boarding move", (Throwable) value);
            Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }
        Scene scene = (Scene) value;
        mActivity.previewScene = scene;
        StickmanPresenter left = new StickmanPresenter();
        left.frameSource = () -> scene.getFrameByIndex(0);
        StickmanPresenter right = new StickmanPresenter();
        right.frameSource = () -> scene.getFrameByIndex(scene.getFramesNumber() - 1);
        mActivity.leftPresenter = left;
        mActivity.rightPresenter = right;
        mActivity.bindPanel(mActivity.leftView, left, scene, 0);
        mActivity.bindPanel(mActivity.rightView, right, scene, 1);
        left.svPresenter.onViewAttached(mActivity.leftView);
        right.svPresenter.onViewAttached(mActivity.rightView);
        left.view = mActivity.leftView;
        right.view = mActivity.rightView;
        mActivity.boundToViews = true;
        mActivity.attached = true;
        OBInterpolation.updatePanelHeight(mActivity);
    }
}
