package subscriptions;

import android.media.MediaPlayer;

import ru.prinoto.stickman.billing_v3.subs.VideoBackgroundView;

/**
 * Keeps the prepared player on the view and starts the background clip silent and looping.
 */
public class VideoPreparedListener implements MediaPlayer.OnPreparedListener {

    private final VideoBackgroundView mView;

    public VideoPreparedListener(VideoBackgroundView view) {
        mView = view;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mView.mediaPlayer = mp;
        mp.setLooping(true);
        mp.setVolume(0f, 0f);
        mView.start();
    }
}
