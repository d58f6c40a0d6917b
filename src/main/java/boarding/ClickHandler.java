package boarding;

import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;

import ru.prinoto.stickman.features.landing.onboarding.OBPickItem;
import ru.prinoto.stickman.features.landing.onboarding.UnitState;
import ru.prinoto.stickman.units.Unit;

/**
 * Clicks on the pick screen. Action 0 (skip) and action 1 (next) end the screen. Action 2 (the
 * video) pauses the video or plays it again, from the start once it has ended. Action 3 (again,
 * in the menu): the sword leaves the hand for where it started and the menu goes.
 */
public class ClickHandler implements View.OnClickListener {

    private final OBPickItem mActivity;
    private final int mAction;

    public ClickHandler(OBPickItem activity, int action) {
        mActivity = activity;
        mAction = action;
    }

    @Override
    public void onClick(View v) {
        if (mAction == 0 || mAction == 1) {
            mActivity.mainHandler.removeCallbacks(mActivity.delayedShow);
            Analytics.event(mAction == 0 ? "onboarding_skipped" : "onboarding_next", "screen", "pick_item");
            mActivity.finish();
        } else if (mAction == 2) {
            ExoPlayer player = mActivity.player;
            if (player == null) {
                return;
            }
            if (player.getPlaybackState() == Player.STATE_ENDED) {
                player.seekTo(0);
                player.setPlayWhenReady(true);
            } else {
                player.setPlayWhenReady(!player.getPlayWhenReady());
            }
        } else if (mAction == 3) {
            OBPickItem.PreviewFragment preview = mActivity.previewFragment;
            if (preview == null) {
                return;
            }
            Unit sword = preview.findSwordUnit();
            UnitState was = preview.initialState;
            if (sword.isEnslaved()) {
                sword.doDetach();
            }
            sword.moveTo(was.x, was.y);
            sword.getOwnFrame().onUnitsChanged();
            mActivity.removeFragment(mActivity.menuFragment);
            mActivity.menuFragment = null;
            mActivity.hintText.setText(R.string.ob_pick_drag_hint);
            preview.updater.run();
        }
    }
}
