package boarding;

import android.view.MotionEvent;
import android.view.View;

import presenter.PresenterOptions;
import presenter.StickmanPresenter;
import ru.prinoto.stickman.features.landing.onboarding.OBInterpolation;
import ru.prinoto.stickman.units.Scene;

/**
 * Touches on a panel of the interpolation screen (index 0 left, 1 right). A touch means the user
 * took over, so the auto-play is dropped. The panel's view edits the figure only when its options
 * allow touch and editing; touches on a panel of an earlier scene are swallowed.
 */
public class StickTouchListener implements View.OnTouchListener {

    private final OBInterpolation mActivity;
    private final Scene mScene;
    private final int mIndex;

    public StickTouchListener(OBInterpolation activity, Scene scene, int index) {
        mActivity = activity;
        mScene = scene;
        mIndex = index;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mScene != mActivity.previewScene) {
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mActivity.cancelPlayAnimation();
        }
        StickmanPresenter presenter = mIndex == 0 ? mActivity.leftPresenter : mActivity.rightPresenter;
        PresenterOptions options = presenter.options;
        return !(options.touchEnabled && options.editingEnabled);
    }
}
