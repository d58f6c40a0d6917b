package ru.prinoto.stickman.editor2.tools.points;

import android.graphics.PointF;

import ru.prinoto.stickman.editor2.tools.shapes.CubicSegment;

/**
 * Draggable point tied to a cubic segment and a hold position on it.
 */
public class InteractiveUpdatePoint extends DraggablePoint {

    public final CubicSegment segment;
    public final float holdPoint;

    /**
     * The id comes from the static counter. The segment and holdPoint stay fixed for the point's
     * lifetime.
     */
    public InteractiveUpdatePoint(PointF position, CubicSegment segment, float holdPoint) {
        super(position);
        this.segment = segment;
        this.holdPoint = holdPoint;
    }

    @Override
    public TYPE getType() {
        return TYPE.INTERACTIVE;
    }

}
