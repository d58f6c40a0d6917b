package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.PointF;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import ru.prinoto.stickman.editor2.tools.points.BezierControl;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.points.DraggablePoint;

public final class Slices {

    /**
     * When true, adds extra checks that slice parameters are strictly inside the segment.
     */
    private static final boolean DEEP_ASSERTS = false;

    private Slices() {
    }

    /**
     * Splits {@code targetCurve} by intersection {@code cross}, copies one of
     * two new shapes and returns a copy that contains all of its segments and a
     * piece of {@code sliceCurve}.
     *
     * @param sliceCurve     parametrized curve that specifies the slice
     * @param targetCurve    closed curve to be split
     * @return one piece of {@code targetCurve} after split
     */
    private static BezierCurve cutBySlice(
            BezierCurve sliceCurve,
            BezierCurve targetCurve,
            Cross cross,
            Cross otherCross,
            TargetCrossIndex targetIndex) {
        // Builds one side of the split. It takes the target's colours, copies the target arc from
        // cross to otherCross, then appends the slice piece back to the start, which must leave a
        // closed curve.
        Preconditions.checkArgument(targetCurve.isClosed());
        Preconditions.checkArgument(targetCurve.pointsCount() > 1);

        BezierCurve newCurve = new BezierCurve();
        newCurve.setFillColor(targetCurve.getFillPureColor(), false);
        newCurve.setStrokeColor(targetCurve.getStrokePureColor(), false);
        copyFromTarget(targetCurve, cross, otherCross, targetIndex, newCurve);
        copyFromSlice(sliceCurve, otherCross, cross, newCurve);
        Preconditions.checkArgument(newCurve.isClosed());

        return newCurve;
    }

    private static void copyFromSlice(
            BezierCurve fromCurve,
            Cross onCurve1,
            final Cross onCurve2,
            BezierCurve toCurve) {
        // Appends to toCurve the slice points strictly between the two crosses, in the direction
        // onCurve1 to onCurve2. It then closes toCurve and rewrites the four joint controls from
        // the cut slice segments.
        Preconditions.checkArgument(fromCurve.segmentsCount() > 0);
        Preconditions.checkArgument(!fromCurve.isClosed());
        Preconditions.checkArgument(toCurve.segmentsCount() > 0);

        // This is the last point of the target piece, so this index and index + 1 meet at the
        // first target-to-slice joint.
        final int targetLastSegmentStartIndex = toCurve.mPoints.size() - 1;
        final int index1 = fromCurve.mPoints.indexOf(onCurve1.sliceSegment.start);
        final int index2 = fromCurve.mPoints.indexOf(onCurve2.sliceSegment.start);
        Preconditions.checkArgument(index2 >= 0);
        Preconditions.checkArgument(index1 >= 0);
        // Example: index1 = 2 and index2 = 5 copy three points whichever way the walk goes. Equal
        // indices copy none.
        int intermediatePointsCount = Math.abs(index2 - index1);

        // after split we need to swap control points if pieces are reversed
        // it means we are going from the end to the beginning of a cubic segment
        boolean swapTwist = index1 > index2
                || (index1 == index2 && onCurve1.sliceParam > onCurve2.sliceParam);

        // When walking backwards, each copied point's controls must swap roles, or every segment
        // would bulge the wrong way.
        Iterator<BezierPoint> forwardIterator;
        if (index1 < index2) {
            // missing first point, it's covered by the first piece
            // here we only need to copy intermediate points
            forwardIterator = fromCurve.pointsForward(index1 + 1);
        } else if (index1 > index2) {
            forwardIterator = fromCurve.pointsBackward(index1);
        } else {
            // both pieces share only one point
            forwardIterator = Collections.emptyIterator();
        }

        for (int i = 0; i < intermediatePointsCount; i++) {
            // copy so the slice curve stays untouched
            BezierPoint pointCopy = forwardIterator.next().copy();
            if (swapTwist) {
                swapControls(pointCopy);
            }
            toCurve.addPoints(pointCopy);
        }

        // at this point all points are added to curve 2 in direction of cut1->cut2
        // because we always post-append points to the end of curve 2


        toCurve.setClosed(true);
        // cut the slice segments at both crosses to get the controls of the joints
        CubicSegment t1;
        CubicSegment t2;
        if (index1 < index2) {
            // soft assertions
            if (DEEP_ASSERTS) {
                Preconditions.checkArgument(onCurve1.sliceParam < 1.0f);
                Preconditions.checkArgument(onCurve2.sliceParam > 0.0f);
            }

            t1 = sliceStart(onCurve1.sliceSegment, onCurve1.sliceParam);
            t2 = sliceEnd(onCurve2.sliceSegment, onCurve2.sliceParam);
        } else if (index1 > index2) {
            // reverse the sample to copy the segment in other direction
            t1 = sliceEnd(onCurve1.sliceSegment, onCurve1.sliceParam);
            t2 = sliceStart(onCurve2.sliceSegment, onCurve2.sliceParam);
        } else {
            // both points are in the same segment
            CubicSegment midPart;
            // Example: params 0.2 and 0.6. The first cut keeps 0.2..1, where 0.6 sits at (0.6 -
            // 0.2) / 0.8 = 0.5. Cutting that piece at 0.5 leaves exactly the original 0.2..0.6.
            if (onCurve1.sliceParam <= onCurve2.sliceParam) {
                CubicSegment partToCut = sliceStart(onCurve1.sliceSegment, onCurve1.sliceParam);
                // remap the other cut into the remaining part
                float param = (onCurve2.sliceParam - onCurve1.sliceParam) / (1.0f - onCurve1.sliceParam);
                midPart = sliceEnd(partToCut, param);
            } else {
                CubicSegment partToCut = sliceStart(onCurve2.sliceSegment, onCurve2.sliceParam);
                // remap the other cut into the remaining part
                float param = (onCurve1.sliceParam - onCurve2.sliceParam) / (1.0f - onCurve2.sliceParam);
                midPart = sliceEnd(partToCut, param);
            }
            t1 = midPart;
            t2 = midPart;
        }

        // connects points produced by sliceStart/sliceEnd to toCurve start and end
        // if we are cutting right-to-left, both sides are reversed and we need to swap them
        if (swapTwist) {
            assignCoordinates(toCurve.getPointByIndex(targetLastSegmentStartIndex).mControl2, t1.end.mControl1);
            assignCoordinates(toCurve.getPointByIndex(targetLastSegmentStartIndex + 1).mControl1, t1.start.mControl2);
            assignCoordinates(toCurve.getLastPoint().mControl2, t2.end.mControl1);
            assignCoordinates(toCurve.getFirstPoint().mControl1, t2.start.mControl2);
        } else {
            assignCoordinates(toCurve.getPointByIndex(targetLastSegmentStartIndex).mControl2, t1.start.mControl2);
            assignCoordinates(toCurve.getPointByIndex(targetLastSegmentStartIndex + 1).mControl1, t1.end.mControl1);
            assignCoordinates(toCurve.getLastPoint().mControl2, t2.start.mControl2);
            assignCoordinates(toCurve.getFirstPoint().mControl1, t2.end.mControl1);
        }
    }

    /**
     * Keeps the part of a cubic segment from {@code param} to its end
     */
    private static CubicSegment sliceStart(CubicSegment segment, float param) {
        // Keeps param..1 and rebuilds the controls by repeated interpolation at param. New
        // BezierControl objects are assigned rather than edited, so the source segment's controls
        // stay as they were.
        BezierMath.checkCurveParameter(param);

        BezierPoint startPoint = new BezierPoint(segment.pointAt(param));
        BezierPoint endPoint = new BezierPoint(segment.end);
        // new control points of the cut piece
        PointF c1 = BezierMath.between(segment.end.mControl1, segment.end, param);
        endPoint.mControl1 = new BezierControl(endPoint, c1.x, c1.y);
        PointF c2 = BezierMath.between(
                BezierMath.between(segment.start.mControl2, segment.end.mControl1, param),
                c1,
                param);
        startPoint.mControl2 = new BezierControl(startPoint, c2.x, c2.y);
        return new CubicSegment(startPoint, endPoint);
    }

    /**
     * Keeps the part of a cubic segment from its start to {@code param}
     */
    private static CubicSegment sliceEnd(CubicSegment s, float param) {
        // Keeps 0..param, building the mirrored interpolation from the start side.
        BezierMath.checkCurveParameter(param);

        BezierPoint startPoint = new BezierPoint(s.start);
        BezierPoint endPoint = new BezierPoint(s.pointAt(param));
        // new control points of the cut piece
        PointF c1 = BezierMath.between(startPoint, s.start.mControl2, param);
        startPoint.mControl2 = new BezierControl(startPoint, c1.x, c1.y);
        PointF c2 = BezierMath.between(c1, BezierMath.between(s.start.mControl2, s.end.mControl1, param), param);
        endPoint.mControl1 = new BezierControl(endPoint, c2.x, c2.y);
        return new CubicSegment(startPoint, endPoint);
    }

    /**
     * Copies the part of the target curve between two crosses into {@code newCurve}.
     *
     * @param targetCurve    closed curve to be split
     * @param onCurve        applied to {@code targetCurve}
     */
    private static void copyFromTarget(BezierCurve targetCurve, Cross onCurve, Cross onSlice, TargetCrossIndex targetIndex, BezierCurve newCurve) {
        // Copies the target arc from onCurve to onSlice, then trims the first and last segments at
        // the cross parameters.
        Preconditions.checkArgument(targetCurve.segmentsCount() >= 1);
        Preconditions.checkArgument(targetCurve.isClosed());
        Preconditions.checkArgument(newCurve.isEmpty());

        int index1 = targetCurve.mPoints.indexOf(onCurve.targetSegment.start);
        int index2 = targetCurve.mPoints.indexOf(onSlice.targetSegment.start);
        Preconditions.checkArgument(index2 >= 0);
        Preconditions.checkArgument(index1 >= 0);

        CubicSegment oldFirstSegment = targetCurve.segment(index1);
        CubicSegment oldLastSegment = targetCurve.segment(index2);

        // in a closed curve end is able to precede start
        // this becomes a problem if both points belong to the same segment:
        // it is ambiguous which one is "before" another
        // we use cut parameter value inside segment to disambiguate
        if (!(index1 < index2
                || (index1 == index2 && onCurve.targetParam < onSlice.targetParam))) {
            if (!(index1 > index2
                    || (index1 == index2 && onCurve.targetParam >= onSlice.targetParam))) {
                throw new AssertionError();
            }
            // the end precedes the start: continue past the closing point
            index2 += targetCurve.pointsCount();
        }

        // The start points from index1 to index2 plus the end point of the last segment. Example:
        // index1 = 1 and index2 = 3 copy points 1, 2, 3, 4. With 5 points, index1 = 4 and index2 =
        // 1 become 4..6 and copy 4, 0, 1, 2.
        int pointsProduced = index2 - index1 + 2;
        Iterator<BezierPoint> iterator = targetCurve.closedPointsForward(index1);
        // first point brings a new bezier control
        newCurve.addPoints(new BezierPoint(iterator.next()));
        for (int i = 1; i < pointsProduced - 1; i++) {
            newCurve.addPoints(iterator.next().copy());
        }
        // last point brings a new bezier control
        newCurve.addPoints(new BezierPoint(iterator.next()));

        // identify the cut in first and last segments of new curve
        Preconditions.checkArgument(newCurve.segmentsCount() >= 1);

        CubicSegment firstSegmentSmall = newCurve.segment(0);
        CubicSegment slice = sliceStart(firstSegmentSmall, onCurve.targetParam);
        newCurve.getFirstPoint().set(slice.start);
        newCurve.getFirstPoint().mControl2.set(slice.start.mControl2);
        newCurve.mPoints.get(1).mControl1.set(slice.end.mControl1);

        // calculate a param of end cut splitting only the last segment
        float cutEnd;
        // With a single segment, its start was just trimmed away, so the end parameter must be
        // remapped into the shortened piece.
        if (newCurve.segmentsCount() > 1) {
            cutEnd = onSlice.targetParam;
        } else {
            // end cut is removed from the new beginning
            cutEnd = BezierMath.paramCutStart(onSlice.targetParam, onCurve.targetParam);
        }
        CubicSegment lastSegmentLarge = newCurve.segment(newCurve.segmentsCount() - 1);
        slice = sliceEnd(lastSegmentLarge, cutEnd);
        newCurve.getLastPoint().set(slice.end);
        newCurve.getLastPoint().mControl1.set(slice.end.mControl1);
        newCurve.mPoints.get(newCurve.mPoints.size() - 2).mControl2.set(slice.start.mControl2);

        // update starts and ends
        HashSet<Cross> chosenCrosses = Sets.newHashSet(onCurve, onSlice);
        // Crosses not yet used that sat on the trimmed segments are moved onto the new pieces, so
        // later pairs can still find them.
        targetIndex.updateStarts(oldFirstSegment, newCurve.getFirstPoint(), onCurve.targetParam, chosenCrosses);
        targetIndex.updateEnds(oldLastSegment, newCurve.getLastPoint(), cutEnd, chosenCrosses);
    }

    private static void assignCoordinates(DraggablePoint point, DraggablePoint other) {
        point.x = other.x;
        point.y = other.y;
    }

    /**
     * Swaps bezier control points to convert a cubic segment from c1->c2 to c2->c1.
     *
     * @param point the point to reverse
     */
    private static void swapControls(BezierPoint point) {
        float x = point.mControl1.x;
        float y = point.mControl1.y;
        point.mControl1.x = point.mControl2.x;
        point.mControl1.y = point.mControl2.y;
        point.mControl2.x = x;
        point.mControl2.y = y;
    }

    private static BezierCurve pullTarget(List<BezierCurve> curveList, Cross cross, Cross onCut2) {
        // Returns the current piece that owns the cross's target segment and removes it from the
        // list. Throws NoSuchElementException when no piece owns it.
        for (Iterator<BezierCurve> iterator = curveList.iterator(); iterator.hasNext(); ) {
            BezierCurve curve = iterator.next();
            if (curve.mPoints.contains(cross.targetSegment.start)) {
                iterator.remove();
                return curve;
            }
        }
        throw new NoSuchElementException();
    }

    /**
     * Splits a closed {@code targetCurve} by an arbitrary open {@code sliceCurve}
     * using intersection points {@code intersection}.
     *
     * @param sliceCurve   open curve that defines the split
     * @param targetCurve  closed curve to be split
     * @param intersection crosses of both curves, an even number of them
     * @return pieces of {@code targetCurve} after split
     */
    public static List<BezierCurve> slice(
            BezierCurve sliceCurve,
            BezierCurve targetCurve,
            List<Cross> intersection) {
        // Crosses sorted along the slice are used in pairs (0, 1), (2, 3) and so on. Each pair
        // replaces one piece with two, so n crosses give n / 2 + 1 pieces. An empty list returns
        // just the target.
        Preconditions.checkArgument(!sliceCurve.isClosed());
        Preconditions.checkArgument(targetCurve.isClosed());
        Preconditions.checkArgument(intersection.size() % 2 == 0);


        Intersections.sortBy(intersection, sliceCurve);
        TargetCrossIndex index = new TargetCrossIndex(intersection);
        List<BezierCurve> curveList = Lists.newArrayList(targetCurve);

        for (int i = 0; i < intersection.size(); i += 2) {
            Cross cross1 = intersection.get(i);
            Cross cross2 = intersection.get(i + 1);
            BezierCurve curve = pullTarget(curveList, cross1, cross2);
            curveList.addAll(splitBySlice(sliceCurve, curve, cross1, cross2, index));
        }
        return curveList;
    }


    /**
     * Split a closed curve by a slice curve into two pieces.
     *
     * @return list of two pieces produced during split
     * @see #cutBySlice(BezierCurve, BezierCurve, Cross, Cross, TargetCrossIndex)
     */
    private static Collection<BezierCurve> splitBySlice(BezierCurve sliceCurve,
                                                        BezierCurve targetCurve,
                                                        Cross cross1,
                                                        Cross cross2,
                                                        TargetCrossIndex index) {
        // Swapping the crosses yields the opposite side of the same cut.
        return Lists.newArrayList(
                cutBySlice(sliceCurve, targetCurve, cross1, cross2, index),
                cutBySlice(sliceCurve, targetCurve, cross2, cross1, index));
    }
}
