package skeletonmodel;

/**
 * Splits the bone a split guide was laid on, at the guide's place.
 */
public interface SplitTarget {

    void split(BoneGeometry guide);
}
