package boarding;

import ru.prinoto.stickman.features.landing.onboarding.OBInterpolation;
import ru.prinoto.stickman.units.Scene;

/**
 * Timed steps of the interpolation screen. Action 0 (auto-play): unless the user has taken over,
 * the sequence starts by itself. Action 1 (frame tick): the playing scene moves on one frame every
 * few ticks; after its last frame the sequence stops.
 */
public class ActivityRunnable implements Runnable {

    private static final int TICKS_PER_FRAME = 6;

    private final OBInterpolation mActivity;
    private final int mAction;

    public ActivityRunnable(OBInterpolation activity, int action) {
        mActivity = activity;
        mAction = action;
    }

    @Override
    public void run() {
        if (mAction == 0) {
            if (mActivity.animating) {
                SequencePlayer.start(mActivity);
            }
            return;
        }
        Scene scene = mActivity.currentScene;
        if (scene == null || mActivity.sequence == null) {
            return;
        }
        mActivity.stage++;
        if (mActivity.stage % TICKS_PER_FRAME == 0) {
            int next = scene.getCurrentIndex() + 1;
            if (next >= scene.getFramesNumber()) {
                mActivity.stopSequence();
                return;
            }
            scene.setCurrentFrame(scene.getFrameByIndex(next));
            if (mActivity.previewFragment != null) {
                mActivity.previewFragment.restart();
            }
        }
        mActivity.frameHandler.postDelayed(this, 16L);
    }
}
