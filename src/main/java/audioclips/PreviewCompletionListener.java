package audioclips;

import android.media.MediaPlayer;

import ru.prinoto.stickman.features.audio.AudioActivity;

/**
 * A preview that plays to its end clears the playing label.
 */
public class PreviewCompletionListener implements MediaPlayer.OnCompletionListener {

    private final AudioActivity mActivity;

    public PreviewCompletionListener(AudioActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mActivity.stopPreview();
        mActivity.refreshSfxChips();
    }
}
