package boarding;

import android.util.Log;
import android.widget.Toast;

import com.lansatro.animation2.R;

import io.reactivex.functions.Consumer;
import preview.Playback;
import ru.prinoto.stickman.features.landing.onboarding.OBIntro;
import ru.prinoto.stickman.units.Scene;

/**
 * Results the intro gets. Action 0: the sample project is loaded, its preview is shown and played
 * in the chosen style. Action 2: loading failed, the error is told and the intro goes on without
 * a preview. Action 3: progress of the sweep hint, which blends the style toward the final one.
 */
public class IntroCallback implements Consumer<Object> {

    private static final String TAG = "IntroCallback";

    private final OBIntro mActivity;
    private final int mAction;

    public IntroCallback(OBIntro activity, int action) {
        mActivity = activity;
        mAction = action;
    }

    @Override
    public void accept(Object value) {
        if (mAction == 0) {
            Playback playback = new Playback((Scene) value, mActivity::redrawStickman);
            mActivity.playback = playback;
            PreviewFragment fragment = new PreviewFragment();
            fragment.frameSource = playback.presenter.frameSource;
            mActivity.previewFragment = fragment;
            mActivity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.boarding_preview, fragment)
                    .commitAllowingStateLoss();
            mActivity.applyStyleBlend(0f);
            playback.start();
        } else if (mAction == 2) {
            Log.e(TAG, "sample project", (Throwable) value);
            Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
        } else if (mAction == 3) {
            mActivity.applyStyleBlend((Float) value);
        }
    }
}
