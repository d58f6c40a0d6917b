package boarding;

import android.view.View;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

import ru.prinoto.stickman.features.landing.onboarding.OBPickItem;

/**
 * Steps of the pick screen run on the main thread. Action 0: the user has been on the drag for a
 * while, so the skip button shows. Action 1 (the presenter's listener): the sword is in the
 * dinosaur's hand; the hint says so, and a moment later the menu comes up over the scene.
 */
public class DelayedAction implements Runnable {

    static final long MENU_DELAY_MS = 600L;

    private final OBPickItem mActivity;
    private final int mAction;

    public DelayedAction(OBPickItem activity, int action) {
        mActivity = activity;
        mAction = action;
    }

    @Override
    public void run() {
        if (mActivity.isFinishing()) {
            return;
        }
        if (mAction == 0) {
            mActivity.skipButton.setVisibility(View.VISIBLE);
            return;
        }
        mActivity.mainHandler.removeCallbacks(mActivity.delayedShow);
        mActivity.hintText.setText(R.string.ob_pick_done);
        Analytics.event("onboarding_item_picked", "screen", "pick_item");
        if (mActivity.pendingDisposable != null) {
            mActivity.pendingDisposable.dispose();
        }
        mActivity.pendingDisposable = AndroidSchedulers.mainThread().scheduleDirect(() -> {
            if (mActivity.isFinishing() || mActivity.menuFragment != null) {
                return;
            }
            MenuFragment menu = new MenuFragment();
            mActivity.menuFragment = menu;
            mActivity.getSupportFragmentManager().beginTransaction()
                    .add(R.id.boarding2_scene_container, menu)
                    .commitAllowingStateLoss();
        }, MENU_DELAY_MS, TimeUnit.MILLISECONDS);
    }
}
