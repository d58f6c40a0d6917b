/*
 * Drives a subclass through one run of a value animator. A call to animate cancels any previous
 * run, then passes each frame's progress to onProgress. On a natural end it calls onEnd, then
 * onFinished, then the action. Subclasses start runs and override the two hooks.
 */
package hints;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import boarding.IntroAction;
import presenter.PresenterOptions;
import tasks.RefreshTask;

/**
 * A hint animation of the intro: progress runs from 0 to 1; when it ends on its own the hint's
 * onFinished and its action run. A cancelled animation runs neither.
 */
public abstract class Hint {

    public PresenterOptions options;
    public RefreshTask onFinished;
    public ValueAnimator animator;
    public boolean running;
    public float progress;

    protected final IntroAction mAction;

    protected Hint(IntroAction action) {
        mAction = action;
    }

    protected void animate(long duration) {
        // Cancelling the old run marks its own listener as cancelled, so the end of that run never
        // fires the callbacks.
        if (animator != null) {
            animator.cancel();
        }
        running = true;
        progress = 0f;
        final ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(duration);
        anim.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            onProgress(progress);
        });
        anim.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator a) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                // The identity check also drops the end of a run that a newer call to animate has
                // replaced.
                if (mCancelled || animator != anim) {
                    return;
                }
                // This is cleared before the callbacks run, so one of them can start a new run.
                animator = null;
                running = false;
                onEnd();
                if (onFinished != null) {
                    onFinished.run();
                }
                mAction.run();
            }
        });
        animator = anim;
        anim.start();
    }

    protected void onProgress(float progress) {
    }

    protected void onEnd() {
    }
}
