/*
 * Loops a scene's frames on the main thread. Start posts a tick that advances the frame index,
 * notifies the frame listener, and reposts itself every frameDelay milliseconds. Stop ends the
 * loop. The presenter's frame source reads the current index each time it is asked.
 */
package preview;

import android.os.Handler;
import android.os.Looper;

import presenter.StickmanPresenter;
import ru.prinoto.stickman.units.Scene;

/**
 * Plays the frames of a scene in a loop; its presenter tells which frame is shown and how it is
 * drawn.
 */
public class PlaybackBase {

    public final StickmanPresenter presenter = new StickmanPresenter();
    protected final Scene mScene;
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    protected int mFrameIndex;
    protected boolean mPlaying;
    protected Runnable mOnFrame;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mPlaying) {
                return;
            }
            // The index wraps around; with 3 frames it runs 1, 2, 0, 1.
            mFrameIndex = (mFrameIndex + 1) % mScene.getFramesNumber();
            if (mOnFrame != null) {
                mOnFrame.run();
            }
            mHandler.postDelayed(this, frameDelay());
        }
    };

    public PlaybackBase(Scene scene) {
        mScene = scene;
        presenter.frameSource = () -> mScene.getFrameByIndex(mFrameIndex);
    }

    protected long frameDelay() {
        return 100L;
    }

    public void start() {
        // A second start while playing would post a second tick. Fewer than two frames leave
        // nothing to step through.
        if (mPlaying || mScene.getFramesNumber() < 2) {
            return;
        }
        mPlaying = true;
        mHandler.postDelayed(mTick, frameDelay());
    }

    public void stop() {
        mPlaying = false;
        mHandler.removeCallbacks(mTick);
    }
}
