package boarding;

import android.view.View;

import com.lansatro.animation2.R;

import preview.Playback;
import ru.prinoto.stickman.features.landing.onboarding.OBInterpolation;
import ru.prinoto.stickman.units.Scene;

/**
 * The move of the interpolation screen played from its first frame to its last in the right
 * panel's place; the activity's frame task moves it on.
 */
public class SequencePlayer extends Playback {

    private boolean mReleased;

    public SequencePlayer(Scene scene) {
        super(scene, null);
    }

    /**
     * Starts a sequence on the loaded move, unless one plays already or nothing is loaded.
     */
    public static void start(OBInterpolation activity) {
        Scene scene = activity.previewScene;
        if (scene == null || activity.sequence != null) {
            return;
        }
        SequencePlayer player = new SequencePlayer(scene);
        activity.sequence = player;
        PreviewFragment fragment = new PreviewFragment();
        fragment.frameSource = () -> player.presenter.frameSource.get();
        activity.previewFragment = fragment;
        activity.rightView.setVisibility(View.GONE);
        activity.rightPreviewContainer.setVisibility(View.VISIBLE);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.boarding4_right_preview_container, fragment)
                .commitAllowingStateLoss();
        activity.updatePlayButton(true);
        activity.onPresenterReady(player);
    }

    @Override
    public Scene loadedScene() {
        return mReleased ? null : mScene;
    }

    public void release() {
        mReleased = true;
        mOnFrame = null;
    }
}
