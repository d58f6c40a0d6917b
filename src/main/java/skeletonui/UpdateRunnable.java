package skeletonui;

import ru.prinoto.stickman.editor2.skeleton.SkeletonActivity;

/**
 * Brings the item editor's view and buttons up to date after a node command.
 */
public class UpdateRunnable implements Runnable {

    private final SkeletonActivity activity;

    public UpdateRunnable(SkeletonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.onSkeletonChanged();
    }
}
