package statespanel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Runs its action when the animation ends; a cancelled animation does not run it.
 */
public class EndListener extends AnimatorListenerAdapter {
    private final Runnable mAction;
    private boolean mCancelled;

    public EndListener(Runnable action, int unused) {
        mAction = action;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        mCancelled = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (!mCancelled) {
            mAction.run();
        }
    }
}
