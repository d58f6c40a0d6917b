/*
 * Runs one posted step of the audio effects screen, chosen by the kind given at construction. It
 * reads and writes the activity's scene, recorder, handlers and countdown fields directly. The
 * record step starts the recorder, then schedules the countdown task. That task re-posts itself
 * every second only while both the countdown flag and the recorder's recording flag stay set.
 */
package audioclips;

import android.graphics.Color;
import android.view.View;
import android.widget.Toast;

import com.lansatro.animation2.R;

import java.io.File;
import java.io.IOException;

import ru.prinoto.stickman.features.audio.AudioActivity;
import ru.prinoto.stickman.units.Scene;

/**
 * The effects screen's posted work: 0 and 1 step the frame forward and back, 3 ends a chip's
 * preview, 4 starts recording once the record button has been held, 5 counts the recording's
 * seconds.
 */
public class AudioTask implements Runnable {

    private final AudioActivity mActivity;
    private final int mKind;

    public AudioTask(AudioActivity activity, int kind) {
        mActivity = activity;
        mKind = kind;
    }

    @Override
    public void run() {
        Scene scene = mActivity.stickmanModel;
        switch (mKind) {
            case 0:
            case 1: {
                int old = scene.getCurrentIndex();
                // The scene view is told about a move only when showNext or showPrevious reports
                // one; the chips are refreshed either way.
                boolean moved = mKind == 0 ? scene.showNext() : scene.showPrevious();
                if (moved) {
                    mActivity.sceneView.onFrameChanged(old, scene.getCurrentIndex());
                }
                mActivity.refreshSfxChips();
                break;
            }
            case 3:
                mActivity.stopPreview();
                mActivity.refreshSfxChips();
                break;
            case 4: {
                // The millisecond timestamp gives each recording its own file name in the cache
                // directory.
                File out = new File(mActivity.getCacheDir(), "voice" + System.currentTimeMillis() + ".m4a");
                try {
                    mActivity.recorder.start(out);
                } catch (IOException | RuntimeException e) {
                    mActivity.setRecordButtonActive(false);
                    Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
                    break;
                }
                mActivity.recordOverlay.setVisibility(View.VISIBLE);
                mActivity.setCountdownCircleColor(Color.RED);
                mActivity.countdownLabel.setText("0");
                mActivity.isCountdownRunning = true;
                mActivity.recordHandler.postDelayed(mActivity.countdownTask, 1000);
                break;
            }
            case 5: {
                if (!mActivity.isCountdownRunning || !mActivity.recorder.recording) {
                    break;
                }
                // The label holds the elapsed whole seconds, so reading it back and adding one
                // advances it, e.g. "4" becomes "5".
                int seconds = Integer.parseInt(mActivity.countdownLabel.getText().toString()) + 1;
                mActivity.countdownLabel.setText(String.valueOf(seconds));
                mActivity.recordHandler.postDelayed(mActivity.countdownTask, 1000);
                break;
            }
            default:
                break;
        }
    }
}
