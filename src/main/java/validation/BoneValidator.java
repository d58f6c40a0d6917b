package validation;

import ru.prinoto.stickman.editor2.skeleton.model.EditEdge;

/**
 * Rules for changing bones.
 */
public class BoneValidator {

    /**
     * Each part of a split bone must be at least this long.
     */
    public static final float MIN_PART_LENGTH = 5f;

    /**
     * A bone can be split when it exists and both halves would keep the minimum length.
     */
    public static boolean isSplittable(EditEdge bone) {
        return bone != null && bone.getLength() >= 2 * MIN_PART_LENGTH;
    }
}
