package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Intersections of Bezier curves by recursive subdivision: two pieces whose hulls overlap are
 * halved until both fit into the tolerance, and the middle parameters of such pieces are taken as
 * a crossing.
 */
public final class Intersections {

    private static final int MAX_DEPTH = 40;

    /**
     * Stops runaway subdivision on overlapping (collinear) pieces.
     */
    private static final int MAX_HITS = 2000;

    private static final float MIN_PARAM_SPAN = 1e-5f;

    /**
     * Sampling steps per segment for the point-in-shape test.
     */
    private static final int FLATTEN_STEPS = 32;

    private Intersections() {
    }

    private static class Hit {
        final float param1;
        final float param2;

        Hit(float param1, float param2) {
            this.param1 = param1;
            this.param2 = param2;
        }
    }

    private static float size(RectF r) {
        return Math.max(r.width(), r.height());
    }

    private static void subdivide(CubicSubSegment a, CubicSubSegment b, float tolerance, int depth, List<Hit> hits) {
        if (hits.size() >= MAX_HITS) {
            return;
        }
        RectF ra = a.pessimisticBB();
        RectF rb = b.pessimisticBB();
        // touching boxes count as overlapping
        if (ra.left > rb.right || rb.left > ra.right || ra.top > rb.bottom || rb.top > ra.bottom) {
            return;
        }
        float sa = size(ra);
        float sb = size(rb);
        // float parameters cannot be halved forever
        boolean canSplitA = a.upper - a.lower > MIN_PARAM_SPAN;
        boolean canSplitB = b.upper - b.lower > MIN_PARAM_SPAN;
        if ((sa <= tolerance && sb <= tolerance) || depth >= MAX_DEPTH || (!canSplitA && !canSplitB)) {
            hits.add(new Hit(a.middleParam(), b.middleParam()));
            return;
        }
        if ((sa >= sb && canSplitA) || !canSplitB) {
            subdivide(a.lowerHalf(), b, tolerance, depth + 1, hits);
            subdivide(a.upperHalf(), b, tolerance, depth + 1, hits);
        } else {
            subdivide(a, b.lowerHalf(), tolerance, depth + 1, hits);
            subdivide(a, b.upperHalf(), tolerance, depth + 1, hits);
        }
    }

    private static List<Hit> intersect(CubicSubSegment a, CubicSubSegment b, float tolerance) {
        List<Hit> hits = new ArrayList<>();
        subdivide(a, b, tolerance, 0, hits);
        return hits;
    }

    private static boolean degenerate(CubicSegment s) {
        return same(s.start, s.end) && same(s.start, s.start.mControl2) && same(s.end, s.end.mControl1);
    }

    private static boolean same(PointF p1, PointF p2) {
        return p1.x == p2.x && p1.y == p2.y;
    }

    private static float dist(PointF p1, PointF p2) {
        return (float) Math.hypot(p1.x - p2.x, p1.y - p2.y);
    }

    /**
     * Crossings of the open {@code slice} curve with the {@code target} curve. Hits closer than a
     * few tolerances to an already found crossing are taken as the same crossing.
     */
    public static List<Cross> intersections(BezierCurve slice, BezierCurve target, float tolerance) {
        List<Cross> res = new ArrayList<>();
        List<PointF> found = new ArrayList<>();
        float mergeDist = Math.max(tolerance * 4, 2f);

        for (int i = 0; i < slice.segmentsCount(); i++) {
            CubicSegment s1 = slice.segment(i);
            if (degenerate(s1)) {
                continue;
            }
            for (int j = 0; j < target.segmentsCount(); j++) {
                CubicSegment s2 = target.segment(j);
                if (degenerate(s2)) {
                    continue;
                }
                for (Hit hit : intersect(new CubicSubSegment(s1), new CubicSubSegment(s2), tolerance)) {
                    PointF p = s1.pointAt(hit.param1);
                    boolean known = false;
                    for (PointF f : found) {
                        if (dist(f, p) < mergeDist) {
                            known = true;
                            break;
                        }
                    }
                    if (!known) {
                        found.add(p);
                        res.add(new Cross(s1, hit.param1, s2, hit.param2));
                    }
                }
            }
        }
        return res;
    }

    /**
     * True when the curve crosses itself. Each segment is halved, so a loop inside one segment is
     * found too; neighbouring pieces may only meet at their shared end.
     */
    public static boolean selfIntersect(BezierCurve curve, float tolerance) {
        List<CubicSubSegment> pieces = new ArrayList<>();
        for (int i = 0; i < curve.segmentsCount(); i++) {
            CubicSegment s = curve.segment(i);
            if (degenerate(s)) {
                continue;
            }
            pieces.add(new CubicSubSegment(s, 0f, 0.5f));
            pieces.add(new CubicSubSegment(s, 0.5f, 1f));
        }

        int n = pieces.size();
        float endDist = Math.max(tolerance * 4, 2f);
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                CubicSubSegment a = pieces.get(i);
                CubicSubSegment b = pieces.get(j);
                boolean next = j == i + 1;
                boolean wrap = curve.isClosed() && i == 0 && j == n - 1;
                for (Hit hit : intersect(a, b, tolerance)) {
                    PointF p = a.segment.pointAt(hit.param1);
                    if (next && dist(p, a.end) < endDist && dist(p, b.start) < endDist) {
                        continue;
                    }
                    if (wrap && dist(p, a.start) < endDist && dist(p, b.end) < endDist) {
                        continue;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Even-odd test of a point against the closed outline of {@code shape}, flattened into a
     * polyline.
     */
    public static boolean inside(BezierCurve shape, PointF point) {
        if (shape.segmentsCount() == 0) {
            return false;
        }
        List<PointF> poly = new ArrayList<>();
        for (int i = 0; i < shape.segmentsCount(); i++) {
            CubicSegment s = shape.segment(i);
            for (int k = 0; k < FLATTEN_STEPS; k++) {
                poly.add(s.pointAt(k / (float) FLATTEN_STEPS));
            }
        }
        if (!shape.isClosed()) {
            poly.add(new PointF(shape.getLastPoint().x, shape.getLastPoint().y));
        }

        boolean in = false;
        int n = poly.size();
        for (int i = 0, j = n - 1; i < n; j = i++) {
            PointF pi = poly.get(i);
            PointF pj = poly.get(j);
            if ((pi.y > point.y) != (pj.y > point.y)
                    && point.x < (pj.x - pi.x) * (point.y - pi.y) / (pj.y - pi.y) + pi.x) {
                in = !in;
            }
        }
        return in;
    }

    /**
     * Orders crossings along {@code sliceCurve}: by the segment they lie on, then by the parameter
     * inside it.
     */
    public static void sortBy(List<Cross> crosses, BezierCurve sliceCurve) {
        Collections.sort(crosses, (c1, c2) -> {
            int i1 = sliceCurve.mPoints.indexOf(c1.sliceSegment.start);
            int i2 = sliceCurve.mPoints.indexOf(c2.sliceSegment.start);
            if (i1 != i2) {
                return Integer.compare(i1, i2);
            }
            return Float.compare(c1.sliceParam, c2.sliceParam);
        });
    }
}
