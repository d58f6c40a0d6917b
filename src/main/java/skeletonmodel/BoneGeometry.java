package skeletonmodel;

import ru.prinoto.stickman.editor2.skeleton.model.EditPoint;

/**
 * A split guide on a bone: where along the bone (t, 0 at its start, 1 at its end) the cut goes, and
 * how far the cut reaches to either side of the bone.
 */
public class BoneGeometry {

    /**
     * The cut keeps this many pixels from either end of the bone.
     */
    private static final float END_PAD = 10f;

    public final float startX, startY, endX, endY;
    public float t;
    public final float tipOffset;
    public final SplitTarget target;

    public BoneGeometry(EditPoint start, EditPoint end, float t, float tipOffset, SplitTarget target) {
        this.startX = start.x;
        this.startY = start.y;
        this.endX = end.x;
        this.endY = end.y;
        this.t = t;
        this.tipOffset = tipOffset;
        this.target = target;
    }

    /**
     * How far the cut reaches to either side of a bone whose body reaches bodyPx from its middle
     * line: as far as the body, but never more than half the bone's length.
     */
    public static float computeOffset(float bodyPx, float boneLengthPx) {
        return Math.min(bodyPx, boneLengthPx / 2f);
    }

    public float length() {
        return (float) Math.hypot(endX - startX, endY - startY);
    }

    /**
     * Moves the cut to the place on the bone nearest to (x, y), keeping it off the ends.
     */
    public void moveTo(float x, float y) {
        float len = length();
        if (len <= 2 * END_PAD) {
            t = 0.5f;
            return;
        }
        float dx = endX - startX;
        float dy = endY - startY;
        float along = ((x - startX) * dx + (y - startY) * dy) / (len * len);
        t = Math.min(Math.max(along, END_PAD / len), 1f - END_PAD / len);
    }

    /**
     * The cut as a line across the bone: {x1, y1, x2, y2}.
     */
    public float[] cutLine() {
        float len = Math.max(length(), 1e-3f);
        float cx = startX + (endX - startX) * t;
        float cy = startY + (endY - startY) * t;
        float nx = -(endY - startY) / len * tipOffset;
        float ny = (endX - startX) / len * tipOffset;
        return new float[]{cx - nx, cy - ny, cx + nx, cy + ny};
    }
}
