package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.PointF;

/**
 * One crossing of a slice curve with a target curve: the segment and Bezier parameter on each of
 * them. The target side is updated while the target is being cut into pieces.
 */
public class Cross {

    public final CubicSegment sliceSegment;
    public final float sliceParam;

    public CubicSegment targetSegment;
    public float targetParam;

    public Cross(CubicSegment sliceSegment, float sliceParam, CubicSegment targetSegment, float targetParam) {
        this.sliceSegment = sliceSegment;
        this.sliceParam = sliceParam;
        this.targetSegment = targetSegment;
        this.targetParam = targetParam;
    }

    /**
     * Point of the crossing, taken on the slice curve.
     */
    public PointF point() {
        return sliceSegment.pointAt(sliceParam);
    }

    @Override
    public String toString() {
        return "Cross{" +
                "sliceParam=" + sliceParam +
                ", targetParam=" + targetParam +
                ", point=" + point() +
                '}';
    }
}
