/*
 * Tells a hold from a scroll on a palette sound. Touch down stores the raw position and posts the
 * press runnable for the long-press timeout, and moving past the slop on either axis before then
 * removes it. The one-element arrays are held by reference, so any other holder of them sees and
 * can change the same down point and flags.
 */
package audioclips;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import ru.prinoto.stickman.features.audio.AudioActivity;

/**
 * Holding a palette sound still starts dragging it (the press runnable); moving away first
 * cancels the hold so the palette can scroll.
 */
public class PaletteTouchListener implements View.OnTouchListener {

    private final AudioActivity mActivity;
    private final int[] mDown;
    private final boolean[] mDragStarted;
    private final boolean[] mTracking;
    private final Runnable mPress;
    private final int mSlop;

    public PaletteTouchListener(AudioActivity activity, int[] down, boolean[] dragStarted, boolean[] tracking,
                                Runnable press, int slop, String id) {
        mActivity = activity;
        mDown = down;
        mDragStarted = dragStarted;
        mTracking = tracking;
        mPress = press;
        mSlop = slop;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates keep the slop test independent of the view's own position
                // while the palette scrolls.
                mDown[0] = (int) event.getRawX();
                mDown[1] = (int) event.getRawY();
                mDragStarted[0] = false;
                mTracking[0] = true;
                mActivity.delayedHandler.postDelayed(mPress, ViewConfiguration.getLongPressTimeout());
                // Returning false lets the view's own touch handling see the down event as well.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mTracking[0] && (Math.abs(event.getRawX() - mDown[0]) > mSlop
                        || Math.abs(event.getRawY() - mDown[1]) > mSlop)) {
                    mTracking[0] = false;
                    mActivity.delayedHandler.removeCallbacks(mPress);
                }
                // Once a drag has started, the rest of the gesture is consumed here; before that,
                // moves are left to others.
                return mDragStarted[0];
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTracking[0] = false;
                mActivity.delayedHandler.removeCallbacks(mPress);
                return mDragStarted[0];
            default:
                return false;
        }
    }
}
