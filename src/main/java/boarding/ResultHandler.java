package boarding;

import android.util.Log;
import android.widget.Toast;

import com.lansatro.animation2.R;

import io.reactivex.functions.Consumer;
import presenter.StickmanPresenter;
import ru.prinoto.stickman.features.landing.onboarding.OBPickItem;
import ru.prinoto.stickman.units.Scene;

/**
 * Result of loading the pick screen's scene. Action 0 (loaded): the scene is shown in a preview
 * whose presenter reports the pick, the drag hint shows, and the skip button is due after a while.
 * Action 1 (failed): the error is told and the screen closes.
 */
public class ResultHandler implements Consumer<Object> {

    private static final String TAG = "OBPickItem";
    static final long SKIP_DELAY_MS = 4000L;

    private final OBPickItem mActivity;
    private final int mAction;

    public ResultHandler(OBPickItem activity, int action) {
        mActivity = activity;
        mAction = action;
    }

    @Override
    public void accept(Object result) {
        if (mAction != 0) {
            Log.e(TAG, "pick scene", (Throwable) result);
            Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
            mActivity.finish();
            return;
        }
        Scene scene = (Scene) result;
        StickmanPresenter presenter = new StickmanPresenter();
        presenter.frameSource = scene::currentFrame;
        presenter.listener = new DelayedAction(mActivity, 1);
        mActivity.presenter = presenter;

        OBPickItem.PreviewFragment fragment = new OBPickItem.PreviewFragment();
        fragment.presenter = presenter;
        mActivity.previewFragment = fragment;
        mActivity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.boarding2_scene_container, fragment)
                .commitAllowingStateLoss();
        mActivity.hintText.setText(R.string.ob_pick_drag_hint);
        mActivity.mainHandler.postDelayed(mActivity.delayedShow, SKIP_DELAY_MS);
    }
}
