package skeletonui;

import ru.prinoto.stickman.editor2.skeleton.SkeletonActivity;

/**
 * Hands the commands of the skeleton tool panels to the item editor they belong to.
 */
public class SkeletonActivityCommands implements NodeCommandListener, SkeletonCommandListener {

    public final SkeletonActivity activity;

    public SkeletonActivityCommands(SkeletonActivity activity) {
        this.activity = activity;
    }
}
