/*
 * Implements FABRIK inverse kinematics over a unit's point hierarchy. `pathToRoot` builds a chain
 * of bones from the moved point up to the nearest kinematic stop, giving each bone the side
 * subtree that must move rigidly with its end. `solve` repeats forward and backward passes until
 * the end effector stops getting noticeably closer, then moves those side subtrees once. Rotation
 * limits are enforced inside each pass by placing points exactly on the limit angle.
 * `updateStaticDescendants` reuses one static matrix.
 */
package ru.prinoto.stickman.units.kinematics;

import android.graphics.Matrix;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.editor2.utils.MathUtils;

/**
 * Faberge egg... sorry, FABRIK
 *
 */
public class Fabrik {

    /**
     * Per-axis tolerance in coordinate units for counting a point as having reached a target.
     */
    public final static float EPSILON = 1;
    /**
     * Iteration stops once a pass reduces the end-to-target distance by less than this amount.
     */
    public final static float ITERATION_IMPROVE_LIMIT = 0.05f;

    public static boolean close(UPoint a, PointF b) {
        return Math.abs(a.x - b.x) < EPSILON && Math.abs(a.y - b.y) < EPSILON;
    }

    private static Matrix OPS = new Matrix();

    /**
     * Recomputes the stored orientation of the end and of every bone start from the current
     * geometry, which changes those fields. It then reports whether any bone start sits at its
     * minimum or maximum rotation limit.
     */
    public static boolean constraintHit(UPoint end) {
        final List<Bone> path = pathToRoot(end);

        end.orientation = path.get(0).orientation();

        for (Bone b : path) {
            b.start.orientation = b.orientation();
        }

        for (Bone b : path) {
            if (b.start.minConstraintHit() || b.start.maxConstraintHit()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same orientation refresh as `constraintHit`, but returns true only if every bone start is
     * within both limits.
     */
    public static boolean constraintsMet(UPoint end) {
        final List<Bone> path = pathToRoot(end);

        end.orientation = path.get(0).orientation();

        for (Bone b : path) {
            b.start.orientation = b.orientation();
        }

        for (Bone b : path) {
            if (b.start.minConstraintMet() && b.start.maxConstraintMet()) {
                continue;
            }

            return false;
        }

        return true;
    }

    /**
     * Make one solving iteration by moving all points of the given chain,
     * without considering constraints except for orientations and fixed points.
     */
    private static void fabricIteration(final List<Bone> path, final PointF root, final PointF target) {
        // `path` runs from the end effector (index 0) to the bone attached to the stop point (last
        // index).
        final UPoint end = path.get(0).end;
        final UPoint rootPoint = path.get(path.size() - 1).start;

        // forward adjustment following to the end effector motion
        end.x = target.x;
        end.y = target.y;
        end.orientation = path.get(0).orientation();

        // Forward pass, from the end effector toward the root. Each bone's start is pulled along
        // the line to its end until the original length is restored.
        for (Bone b : path) {
            b.start.orientation = b.orientation();
            if (b.end.minConstraintMet() && b.end.maxConstraintMet()) {
                // orientation is ok
                // normal adjustment
                final float dist = b.start.distance(b.end);
                // For example, with an original length 10 and a current distance 20, k=0.5, so the
                // start moves to the midpoint, 10 from the end.
                final float k = b.originalLength / dist;
                b.start.x = (1 - k) * b.end.x + k * b.start.x;
                b.start.y = (1 - k) * b.end.y + k * b.start.y;
            } else {
                // adjusting point to stay in constraint limits
                final PointF target2;
                // When the end's rotation breaks a limit, the start is placed at the original
                // length from the end, in the direction opposite to the limit angle, so the end
                // sits exactly on that limit.
                if (!b.end.maxConstraintMet()) {
                    final float angle = MathUtils.normalizeAngle(b.end.orientation - b.end.getMaxRotation(), 0);
                    target2 = new PointF(-(float) Math.cos(angle), -(float) Math.sin(angle));
                } else if (!b.end.minConstraintMet()) {
                    final float angle = MathUtils.normalizeAngle(b.end.orientation - b.end.getMinRotation(), 0);
                    target2 = new PointF(-(float) Math.cos(angle), -(float) Math.sin(angle));
                } else {
                    throw new AssertionError("Unexpected rotation state: " + b.end);
                }
                b.start.x = b.end.x + target2.x * b.originalLength;
                b.start.y = b.end.y + target2.y * b.originalLength;
                b.start.orientation = b.orientation();

                if (!b.end.maxConstraintMet() || !b.end.minConstraintMet())
                    throw new AssertionError("Constraint still violated after forward adjustment " +
                            "rotation=" + b.end.rotation() + ", updated bone=" + b);
            }

            b.start.orientation = b.orientation();

            if (!b.end.maxConstraintMet() || !b.end.minConstraintMet())
                throw new AssertionError("Constraint still violated after forward adjustment " +
                        "rotation=" + b.end.rotation() + ", updated bone=" + b);

        }

        // backward adjustment following to the root motion
        rootPoint.x = root.x;
        rootPoint.y = root.y;
        ListIterator<Bone> it = path.listIterator(path.size());
        while (it.hasPrevious()) {
            final Bone b = it.previous();
            b.start.orientation = b.orientation();

            if (b.start.minConstraintMet() && b.start.maxConstraintMet()) {
                // orientation is ok
                // normal adjustment
                final float dist = b.start.distance(b.end);
                final float k = b.originalLength / dist;
                b.end.x = (1 - k) * b.start.x + k * b.end.x;
                b.end.y = (1 - k) * b.start.y + k * b.end.y;
            } else {
                // The stop point cannot be repositioned to honour a limit, so a violation there
                // aborts with an error.
                if (b.start == rootPoint) {
                    throw new AssertionError("Orientation constraint triggered on the root node");
                }

                final PointF target2;
                if (!b.start.maxConstraintMet()) {
                    // The end is placed along the parent's orientation plus the limit rotation, at
                    // the original bone length from the start.
                    final float angle = MathUtils.normalizeAngle(b.start.getParent().orientation + b.start.getMaxRotation(), 0);
                    target2 = new PointF((float) Math.cos(angle), (float) Math.sin(angle));
                } else if (!b.start.minConstraintMet()) {
                    final float angle = MathUtils.normalizeAngle(b.start.getParent().orientation + b.start.getMinRotation(), 0);
                    target2 = new PointF((float) Math.cos(angle), (float) Math.sin(angle));
                } else {
                    throw new AssertionError("Unexpected rotation state: " + b.end);
                }
                b.end.x = b.start.x + target2.x * b.originalLength;
                b.end.y = b.start.y + target2.y * b.originalLength;
            }

            b.start.orientation = b.orientation();
            if (!b.start.maxConstraintMet() || !b.start.minConstraintMet())
                throw new AssertionError("Constraint still violated after backward adjustment " +
                        "rotation=" + b.start.rotation() + ", updated bone=" + b);

        }

    }

    /**
     * The chain stops at a base point, at a point flagged as a kinematic stop, or at a fixed
     * point.
     */
    private static boolean kinStop(UPoint p) {
        return p.isBase()  || p.mKinematicStop || p.isFixed();
    }

    /**
     * Возвращает цепочку костей от заданной точки до ближайшей кинематической остановки.
     */
    private static List<Bone> pathToRoot(UPoint startPoint) {

        // Collects the points from `startPoint` up to and including the first stop point, so the
        // number of bones is one less than the number of points.
        List<UPoint> pts = new ArrayList<UPoint>();
        pts.add(startPoint);

        UPoint cur = startPoint;
        while (!kinStop(cur)) {
            if (cur.getParent() == null) {
                throw new AssertionError("No root");
            }
            cur = cur.getParent();
            pts.add(cur);
        }

        List<Bone> res = new ArrayList<Bone>(pts.size() - 1);

        final Unit unit = startPoint.getHostUnit();

        // Walking down from the stop point, each chain point's descendants are removed from its
        // upper neighbour's descendants. What remains is the side branches hanging off that
        // neighbour. For a chain R→A→E, bone (A,E) gets all of E's descendants and bone (R,A) gets
        // A's descendants other than E's subtree.
        Set<UPoint> unprocessedDescendants = new HashSet<UPoint>(unit.mDescendants.get(pts.get(pts.size() - 1)
                .getId()));

        List<List<UPoint>> staticDescendants = new LinkedList<List<UPoint>>();
        for (int i = pts.size() - 2; i >= 0; i--) {
            final UPoint point = pts.get(i);
            unprocessedDescendants.remove(point);
            unprocessedDescendants.removeAll(unit.mDescendants.get(point.getId()));
            staticDescendants.add(0, new ArrayList<UPoint>(unprocessedDescendants));
            unprocessedDescendants = new HashSet<UPoint>(unit.mDescendants.get(point.getId
                    ()));
        }
        staticDescendants.add(0, new ArrayList<UPoint>(unprocessedDescendants));

        for (int i = 0; i < pts.size() - 1; i++) {
            UPoint end = pts.get(i);
            res.add(new Bone(end.getParent(), end, staticDescendants.get(i)));
        }

        return res;
    }

    private static UPoint root(UPoint startPoint) {
        UPoint r = startPoint;
        while(!kinStop(r)) {
            if (r.getParent() == null) {
                throw new AssertionError("No root");
            }
            r = r.getParent();
        }

        return r;
    }

    /**
     * Try to satisfy all constraints while moving end effector to the target location
     *
     * @return true if the end effector has reached the target
     */
    public static boolean solve(UPoint endEffector, float targetX, float targetY) {
        PointF target = new PointF(targetX, targetY);
        if (close(endEffector, target)) {
            return true;
        }

        // remember bone lengths and points wrapped in Bone instances
        final List<Bone> path = pathToRoot(endEffector);
        // The root's coordinates are copied before any pass, so every backward pass pins the root
        // to this same spot.
        final PointF root = root(endEffector).coordinates();

        float d1 = endEffector.distance(target);
        // The loop also ends when a pass makes the distance larger, since the difference is then
        // negative.
        while (true) {
            fabricIteration(path, root, target);
            float d2 = endEffector.distance(target);
            // stop when an iteration no longer improves the distance noticeably
            if (d1 - d2 < ITERATION_IMPROVE_LIMIT) {
                boolean solved = close(endEffector, target);
                // Side subtrees are moved once, after the loop, whether or not the target was
                // reached.
                updateStaticDescendants(path);
                return solved;
            }
            d1 = d2;
        }
    }

    private static void updateStaticDescendants(List<Bone> bones) {
        // update positions of the static descendants
        for (Bone bone : bones) {
            if (bone.staticDescendants.isEmpty()) {
                continue;
            }

            // rotate all descendants around the old bone end point by new bone's angle
            OPS.reset();
            // Descendants are rotated about the bone's old end by the bone's change of angle, then
            // translated to the new end. For a bone turning from 0 to 90 degrees with its end
            // moving from (10,0) to (0,10), a descendant at (15,0) rotates to (10,5) and then
            // shifts to (0,15).
            float rotationDegrees = (float) Math.toDegrees(bone.orientation() - bone.originalOrientation);
            OPS.postRotate(rotationDegrees, bone.originalEnd.x, bone.originalEnd.y);

            // move rotated descendants to the new end point of the bone
            float dx = bone.end.x - bone.originalEnd.x;
            float dy = bone.end.y - bone.originalEnd.y;
            OPS.postTranslate(dx, dy);

            // Coordinates are packed as x,y pairs so that `mapPoints` transforms all of them in
            // one call.
            float[] points = new float[bone.staticDescendants.size() * 2];
            for (int i = 0; i < bone.staticDescendants.size(); i++) {
                final UPoint point = bone.staticDescendants.get(i);
                points[i * 2] = point.x;
                points[i * 2 + 1] = point.y;
            }

            OPS.mapPoints(points);

            for (int i = 0; i < bone.staticDescendants.size(); i++) {
                final UPoint point = bone.staticDescendants.get(i);
                point.x = points[i * 2];
                point.y = points[i * 2 + 1];
            }
        }
    }

    /**
     * One link of the chain. Its original coordinates, length and angle are captured at
     * construction, before solving. Every pass restores that length, and `updateStaticDescendants`
     * measures change from those originals.
     */
    private static class Bone {
        public final UPoint start, end;
        public final List<UPoint> staticDescendants;
        public final PointF originalStart;
        public final PointF originalEnd;
        public final float originalLength;
        public final float originalOrientation;

        public Bone(UPoint start, UPoint end, List<UPoint> staticDescendants) {
            this.start = start;
            this.end = end;
            this.staticDescendants = staticDescendants;
            this.originalStart = start.coordinates();
            this.originalEnd = end.coordinates();
            this.originalLength = start.distance(end);
            this.originalOrientation = (float) Math.atan2(originalEnd.y - originalStart.y, originalEnd.x - originalStart.x);
        }

        /**
         * The current angle from start to end, in radians, from `atan2`.
         */
        public float orientation() {
            return (float) Math.atan2(end.y - start.y, end.x - start.x);
        }

        @Override
        public String toString() {
            return "Bone{" +
                    "start=" + start +
                    ", end=" + end +
                    ", originalLength=" + originalLength +
                    '}';
        }
    }

    /**
     * Only static members are used; the private constructor blocks instantiation.
     */
    private Fabrik() {
    }

}
