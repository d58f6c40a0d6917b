/*
 * Runs a guided first-run tutorial on a MainEditor. start() hides the frames container, controls,
 * chunks widget and fragment container, locks the drawer, turns off drag handlers and scene
 * movement, shows a toast, and then registers for BoneMovedEvent. Each bone-move event is counted:
 * the third move shows a toast, and the sixth reveals the frames container and hint 1001.
 * onNextFrame reveals only the play button near the end of the scene. finish() unregisters from
 * the EventBus, so it pairs with an earlier start().
 */
package ru.prinoto.stickman.features.editor.tutorials;

import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.UIUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.prinoto.stickman.editor2.help.TipsList;
import ru.prinoto.stickman.features.editor.MainEditor;
import ru.prinoto.stickman.features.editor.widgets.StickmanView;
import ru.prinoto.stickman.units.Scene;

public class MainTutorial {

    /**
     * Counts bone moves received since start(). Only the exact values 3 and 6 trigger anything, so
     * each step fires once and later moves do nothing.
     */
    private int mTutorialBonesMoved = 0;
    private MainEditor mMainActivity;

    public MainTutorial(MainEditor mainActivity) {
        mMainActivity = mainActivity;
    }

    private void onBoneMoved() {
        mTutorialBonesMoved++;
        if (mTutorialBonesMoved == 3) {
            UIUtils.niceToast(mMainActivity, mMainActivity.getString(R.string.move_me_more), Toast.LENGTH_SHORT, UIUtils.TOAST_KIND.INFO);
        } else if (mTutorialBonesMoved == 6) {
            mMainActivity.mFramesContainer.setVisibility(View.VISIBLE);
            mMainActivity.triggerHint(1001);
        }
    }

    public void finish() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread because onBoneMoved changes view visibility and shows toasts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MainTutorial.BoneMovedEvent event) {
        onBoneMoved();
    }

    public void onNextFrame(Scene scene) {
        // True when the current index is within the last three frames and
        // TipsList.shouldShow(1002) holds; with 10 frames, indices 7, 8 and 9 qualify.
        if (scene.getCurrentIndex() >= scene.getFramesNumber()-3 && TipsList.shouldShow(1002)) {
            new Handler().postDelayed(() -> {
                mMainActivity.triggerHint(1002);

                mMainActivity.mControls.setVisibility(View.VISIBLE);
                // Controls become visible, but every child except the play button is made
                // invisible, so play is the only action offered.
                for (int i = 0; i < mMainActivity.mControls.getChildCount(); i++) {
                    View v = mMainActivity.mControls.getChildAt(i);
                    v.setVisibility(v.getId() == R.id.main_btn_play ? View.VISIBLE : View.INVISIBLE);
                }
            }, 1000);
        }
    }

    public void start() {
        mMainActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mMainActivity.mFramesContainer.setVisibility(View.GONE);
        mMainActivity.mControls.setVisibility(View.GONE);
        mMainActivity.mChunksWidget.flipVisibility(false);
        mMainActivity.mFragmentCont.setVisibility(View.GONE);

        StickmanView stickmanView = mMainActivity.mStickmanView;

        // With handlers and scene movement off, only bone dragging is left; updateViewportProps
        // and invalidate make the view show the change.
        stickmanView.mStickmanPresenter.getDrawingConfig().mUseHandlers = false;
        stickmanView.mStickmanPresenter.navigablePresenter().mAllowSceneMovements = false;
        stickmanView.updateViewportProps();
        stickmanView.invalidate();

        UIUtils.niceToast(mMainActivity, mMainActivity.getString(R.string.move_me), Toast.LENGTH_LONG, UIUtils.TOAST_KIND.INFO);

        // Registration comes last, so move events are counted only once the restricted UI is in
        // place.
        EventBus.getDefault().register(this);
    }

    public static class BoneMovedEvent {
    }
}
