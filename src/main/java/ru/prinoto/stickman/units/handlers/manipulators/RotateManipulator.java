/*
 * Rotates a unit about its base point so that it follows a dragged aim point, in every frame of
 * the scene's selected range. `start` records the angle between the unit's first edge and the
 * base-to-aim direction. Each `rotate` call then turns the unit so that this angle is restored,
 * and `stop` clears it, so `start` must come first.
 */
package ru.prinoto.stickman.units.handlers.manipulators;

import ru.prinoto.stickman.units.UEdge;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.editor2.utils.MathUtils;

public class RotateManipulator {

    /**
     * Edge angle minus aim angle at drag start, in the units `MathUtils.getAngle` returns, treated
     * as radians by the later `toDegrees`.
     */
    private float mConstAngleDiff;

    /**
     * Rotate the unit in every selected frame around its own base point
     */
    public void rotate(UPoint aimPoint, Unit unit) {
        UPoint basePoint = unit.getBasePoint();
        float aimRotation = (float) MathUtils.getAngle(basePoint.x, basePoint.y, aimPoint.x, aimPoint.y);
        // `start` and `rotate` both take the first edge from `getEdges()`, so they measure the
        // same edge only while that iteration order stays the same.
        UEdge edge = unit.getEdges().iterator().next();

        // The stored offset minus the current edge-minus-aim offset. With a stored 0.5, an edge
        // angle of 1.0 and an aim angle of 0.3, this gives 0.5-0.7 = -0.2 rad, about -11.5
        // degrees, which returns the difference to 0.5.
        float rotation = (float) Math.toDegrees(mConstAngleDiff - (MathUtils.getAngle(edge.mStart.x, edge.mStart.y, edge.mEnd.x, edge.mEnd.y) - aimRotation));

        // Each selected frame's copy of the unit, matched by name, is rotated about its own base
        // point.
        unit.getScene().selectedRange()
                .apply(unit.getName(), selected -> selected.mState.rotate(rotation,
                        selected.getBasePoint().x, selected.getBasePoint().y));
    }

    public void start(UPoint aimPoint, Unit unit) {
        float aimAngle = (float) MathUtils.getAngle(unit.getBasePoint().x, unit.getBasePoint().y, aimPoint.x,
                aimPoint.y);
        UEdge edge0 = unit.getEdges().iterator().next();
        float offset = (float) MathUtils.getAngle(edge0.mStart.x, edge0.mStart.y,
                edge0.mEnd.x, edge0.mEnd.y) - aimAngle;
        mConstAngleDiff = offset;
    }

    protected void stop() {
        mConstAngleDiff = 0;
    }
}
