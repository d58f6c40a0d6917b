/*
 * Moves one point of a unit to an absolute target position, choosing between three paths. Dragging
 * the base point translates the whole unit. A non-base point either goes through the FABRIK
 * solver, when the unit uses kinematics, or is rotated about its parent together with its
 * descendants. In every path, slave units attached to moved points are carried along, either by
 * applying the same matrix or by re-attaching them afterwards. The second `move` overload only
 * repositions a handler's center.
 */
package ru.prinoto.stickman.units.handlers.manipulators;

import android.graphics.Matrix;

import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.GeneralMatrixUtils;

import ru.prinoto.stickman.units.SlavesRegistry;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.handlers.AbstractHandler;
import ru.prinoto.stickman.units.kinematics.Fabrik;
import ru.prinoto.stickman.editor2.utils.MathUtils;

public class PointManipulator {

    /**
     * @param dx, dy - координаты, в которые надо переместить точку
     */
    public static void move(Unit unit, UPoint point, float dx, float dy) {
        // Dragging the base point translates the entire unit, but an enslaved unit's base point is
        // left where it is by this method.
        if (point.isBase()) {
            if (!unit.isEnslaved()) {
                moveUnit(unit, dx, dy);
            }
        } else {
            // A point flagged as a kinematic stop always uses the plain rotation, even when the
            // unit has kinematics enabled.
            if (unit.mUseKinematics && !point.mKinematicStop) {
                kinematicMove(unit, point, dx, dy);
            } else {
                simpleMove(unit, point, dx, dy);
            }
        }
    }


    /**
     * `dx` and `dy` are absolute coordinates, so the center is shifted by its difference from
     * them. For example, a center at (10,5) and a target of (12,8) give ddx=2 and ddy=3, and the
     * center ends at (12,8).
     */
    public static void move(AbstractHandler handler, float dx, float dy) {
        UPoint center = handler.center();
        float ddx = dx - center.x;
        float ddy = dy - center.y;

        center.x += ddx;
        center.y += ddy;
    }

    private static void simpleMove(Unit unit, UPoint point, float dx, float dy) {
        Preconditions.checkState(!point.isBase());

        // The move is skipped when the target is within 1 of the parent on both axes.
        if (Math.abs(point.getParent().x - dx) < 1 && Math.abs(point.getParent().y - dy) < 1) {
            return;
        }

        // The angle from parent to target minus the angle from parent to the current point, in
        // degrees. Rotating by it keeps the distance from the parent, so the point lands on the
        // parent-to-target ray rather than exactly on the target.
        float pdd = (float) (Math.toDegrees(MathUtils.getAngle(point.getParent().x, point
                .getParent().y, dx, dy)) - Math.toDegrees(MathUtils.getAngle(point.getParent().x,
                point.getParent().y, point.x, point.y)));

        Matrix matrix = GeneralMatrixUtils.matrix();
        matrix.reset();
        matrix.setRotate(pdd, point.getParent().x, point.getParent().y);

        point.map(matrix);

        // Slaves registered for this frame get the same matrix, so attached units turn together
        // with the point they hang on.
        SlavesRegistry reg = unit.getOwnFrame().mSlavesStr;
        if (reg.getSlave(point) != null) {
            reg.getSlave(point).mState.applyMatrix(matrix, true);
        }

        // Every descendant is rotated by the same matrix about the same parent, so the subtree
        // keeps its shape.
        for (UPoint p : unit.mDescendants.get(point.getId())) {
            p.map(matrix);

            if (reg.getSlave(p) != null) {
                reg.getSlave(p).mState.applyMatrix(matrix, true);
            }
        }
    }

    private static void kinematicMove(Unit unit, UPoint point, float dx, float dy) {
        Preconditions.checkState(!point.isBase());
        Fabrik.solve(point, dx, dy);

        // Relocate slaves
        for (Unit slave : unit.getAllSlaves()) {
            slave.moveToMaster();
        }
    }


    private static void moveUnit(Unit unit, float dx, float dy) {
        // The offset from the current base point to the target is added to every point. Each
        // slave's base point is shifted by the same offset.
        float bdx = dx - unit.getBasePoint().x;
        float bdy = dy - unit.getBasePoint().y;

        for (UPoint p : unit.getPoints()) {
            p.x += bdx;
            p.y += bdy;

            if (p.hasSlave()) {
                Unit slave = p.getSlave();
                UPoint basePoint = slave.getBasePoint();
                slave.moveTo(basePoint.x + bdx, basePoint.y + bdy);
            }
        }
    }
}
