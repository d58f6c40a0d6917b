package subscriptions;

import android.media.MediaPlayer;

/**
 * Plays the background clip again from the start whenever it ends.
 */
public class VideoCompletionListener implements MediaPlayer.OnCompletionListener {

    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.seekTo(0);
        mp.start();
    }
}
