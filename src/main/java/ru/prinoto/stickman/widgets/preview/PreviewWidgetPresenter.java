/*
 * Plays a Scene by advancing one frame per 16 ms tick on a java.util.Timer thread. Each tick asks
 * the view to redraw and posts the new index to an optional Handler. Audio is started separately
 * through the AudioManager singleton at the matching time offset. At the scene's end the timer is
 * cancelled and a replay or finish message is sent, but the presenter never restarts itself; the
 * Handler's owner must call playVideo again. Every playback and progress method dereferences the
 * scene, so setMovie must come first.
 */
package ru.prinoto.stickman.widgets.preview;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.features.audio.AudioData;
import ru.prinoto.stickman.features.audio.AudioManager;
import ru.prinoto.stickman.units.Scene;

public class PreviewWidgetPresenter implements PreviewWidgetContract.Presenter {

    private PreviewWidgetContract.View mView;

    private static final int UPDATE_PERIOD = 1;
    private boolean mIsCycled = false;
    private Handler mHandler;
    private Scene scene;
    private Timer mTimer;

    /**
     * Runs only from the timer task, while holding the presenter's lock.
     */
    private Runnable mPlayTask = new Runnable() {
        @Override
        public void run() {
            long elapsed = System.currentTimeMillis();
            // The end is checked before advancing, so the last frame stays on screen for one tick
            // before the timer stops.
            if (getMovie().isEnd()) {
                stopVideo();

                if (mHandler != null) {
                    int sig = mIsCycled ?
                            PreviewWidgetContract.Presenter.REPLAY_SIG :
                            PreviewWidgetContract.Presenter.FINISH_SIG;
                    // Sent after stopVideo, so a receiver can call playVideo again without racing
                    // the old timer.
                    mHandler.obtainMessage(sig).sendToTarget();
                }

                elapsed = System.currentTimeMillis() - elapsed;
                StickmanApp.getSettings();
                // 16 ms per frame
                long desired = (getMovie().getFramesNumber() - 1) * 16;
                Log.d("PreviewWidget", String.format(Locale.getDefault(), "elapsed %d, slept %d, overhead %d", elapsed, desired, elapsed - desired));

                return;
            }

            getMovie().showNext();
            int videoPos = getMovie().getCurrentIndex();

            if (mView != null) {
                mView.draw();
            }

            if (mHandler != null) {
                Message msg = mHandler.obtainMessage(UPD_SIG);
                // The index is boxed into an Integer for the receiver.
                msg.obj = videoPos;
                msg.sendToTarget();
            }
        }
    };

    @Override
    public void attachView(PreviewWidgetContract.View v) {
        mView = v;
        mView.setPresenter(this);
    }

    @Override
    public void detachView() {
        mView = null;
    }

    @Override
    public PreviewWidgetContract.View getView() {
        return mView;
    }

    @Override
    public Scene getMovie() {
        return scene;
    }

    @Override
    public void setMovie(Scene m) {
        scene = m;
    }

    @Override
    public void setHandler(Handler h) {
        mHandler = h;
    }

    @Override
    public void setCycled(boolean b) {
        mIsCycled = b;
    }

    private void playAudio(int videoStart) {
        // Stopping first keeps repeated calls from layering playback; non-movie scenes then stay
        // silent.
        stopAudio();

        if (!getMovie().isMovie())
            return;

        // Converts the starting frame to a millisecond offset so the audio lines up with the video
        // start.
        long timeS = getMovie().playtimeInMs(videoStart);

        AudioManager am = AudioManager.getInstance();

        AudioData ad = getMovie().mAudioData;
        if (am.hasVoiceRecorded(ad) || am.hasMusicSelected(ad)) {
            am.startAtTime(ad, timeS, false);
        }

    }

    private void stopAudio() {
        AudioManager.getInstance().stopAll();
    }

    @Override
    public void playAll(int videoStart) {
        // Video starts first so the view and frame are set before audio begins; both use the same
        // videoStart.
        playVideo(videoStart);
        playAudio(videoStart);
    }

    @Override
    public void playVideo(int videoStart) {

        if (mView != null) {
            mView.onStartPlayingVideo(videoStart);
        }

        // stopVideo always leaves mTimer null, so a fresh timer is always created here. The
        // captured local lets a tick still queued from a cancelled timer see mTimer != timer under
        // the same lock and do nothing.
        synchronized (this) {
            stopVideo();
            getMovie().setFrame(videoStart);
            if (mTimer == null) {
                final Timer timer = new Timer();
                mTimer = timer;
                StickmanApp.getSettings();
                // one tick per frame, 16 ms
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (PreviewWidgetPresenter.this) {
                            if (mTimer == timer) {
                                mPlayTask.run();
                            }
                        }
                    }
                }, 0, 16);
            }
        }
    }

    @Override
    public float getProgress() {
        // For example, index 30 of 60 frames gives 0.5; with zero frames the float division gives
        // NaN rather than throwing.
        return ((float) getMovie().getCurrentIndex()) / getMovie().getFramesNumber();
    }

    @Override
    public void setProgress(int val) {
        // The product is truncated toward zero; 33 percent of 10 frames gives 3.3, so frame 3.
        getMovie().setFrame((int) (getMovie().getFramesNumber() * (((float) val) / 100)));
        if (mView != null) {
            mView.draw();
        }
    }

    /**
     * Synchronized on the presenter, matching the lock the timer tick holds; calls from mPlayTask
     * re-enter it.
     */
    synchronized void stopVideo() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void stopAll() {
        stopVideo();
        stopAudio();
    }


}
