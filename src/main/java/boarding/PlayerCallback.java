package boarding;

import android.util.Log;
import android.view.View;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import ru.prinoto.stickman.features.landing.onboarding.OBPickItem;

/**
 * Events of the pick screen's video. Its first picture fades the pane in; an error hides the pane.
 * Events of a player the screen no longer holds are ignored.
 */
public class PlayerCallback implements Player.Listener {

    private final OBPickItem mActivity;
    private final ExoPlayer mPlayer;

    public PlayerCallback(OBPickItem activity, ExoPlayer player) {
        mActivity = activity;
        mPlayer = player;
    }

    @Override
    public void onRenderedFirstFrame() {
        if (mActivity.player != mPlayer || mActivity.videoPane == null) {
            return;
        }
        mActivity.playerReady = true;
        mActivity.videoPane.animate().alpha(1f).setDuration(200L).start();
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (mActivity.player != mPlayer && mActivity.player != null) {
            return;
        }
        Log.e("OBPickItem", "boarding video", error);
        mActivity.videoFailed = true;
        if (mActivity.videoPane != null) {
            mActivity.videoPane.setVisibility(View.GONE);
        }
    }
}
