package skeletonui;

/**
 * Receives the commands of a SkeletonNodeTools panel.
 */
public interface NodeCommandListener {
}
