package skeletonui;

/**
 * Receives the commands of a SkeletonDrawTools panel.
 */
public interface SkeletonCommandListener {
}
