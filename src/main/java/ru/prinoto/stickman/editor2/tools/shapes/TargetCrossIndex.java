package ru.prinoto.stickman.editor2.tools.shapes;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Set;

import ru.prinoto.stickman.editor2.tools.points.BezierPoint;

/**
 * Maps each start and end point of a target segment to the crosses on that segment. This lets
 * crosses still waiting after a split be re-pointed at the pieces that now hold them.
 */
class TargetCrossIndex {
    private final Multimap<BezierPoint, Cross> starts = HashMultimap.create();
    private final Multimap<BezierPoint, Cross> ends = HashMultimap.create();

    TargetCrossIndex(List<Cross> intersection) {
        for (Cross cross : intersection) {
            starts.put(cross.targetSegment.start, cross);
            ends.put(cross.targetSegment.end, cross);
        }
    }

    void updateEnds(CubicSegment oldLastSegment,
                    BezierPoint newCurveEnd,
                    float cutEnd,
                    Set<Cross> chosenCrosses) {
        // Copied first because the multimap is changed inside the loop. Crosses below cutEnd lie
        // on the kept part 0..cutEnd and get rescaled into it.
        List<Cross> endCrosses = Lists.newArrayList(ends.get(oldLastSegment.end));
        CubicSegment updatedSegment = new CubicSegment(oldLastSegment.start, newCurveEnd);
        for (Cross cross : endCrosses) {
            // move other crosses lying on the kept part to the new end point
            if (cross.targetParam < cutEnd && !chosenCrosses.contains(cross)) {
                ends.remove(oldLastSegment.end, cross);
                ends.put(newCurveEnd, cross);
                // update the segment inside cross object
                // we have a new segment for the end of new curve after cut
                cross.targetSegment = updatedSegment;
                // correct the offset of cross after cutting by end
                cross.targetParam = BezierMath.paramCutEnd(cross.targetParam, cutEnd);
            }
        }
    }

    void updateStarts(CubicSegment oldFirstSegment,
                      BezierPoint newCurveStart,
                      float cutStart,
                      Set<Cross> chosenCrosses) {
        // Copied first because the multimap is changed inside the loop. Crosses at or above
        // cutStart lie on the kept part cutStart..1.
        List<Cross> startCrosses = Lists.newArrayList(starts.get(oldFirstSegment.start));
        CubicSegment updatedSegment = new CubicSegment(newCurveStart, oldFirstSegment.end);
        for (Cross cross : startCrosses) {
            // move other crosses lying on the kept part to the new start point
            if (cross.targetParam >= cutStart
                    && !chosenCrosses.contains(cross)) {
                starts.remove(oldFirstSegment.start, cross);
                starts.put(newCurveStart, cross);
                // update the segment inside cross object
                // we have a new segment for the start of new curve after cut
                cross.targetSegment = updatedSegment;
                // correct the offset of cross after cutting by start
                cross.targetParam = BezierMath.paramCutStart(cross.targetParam, cutStart);
            }
        }
    }
}
