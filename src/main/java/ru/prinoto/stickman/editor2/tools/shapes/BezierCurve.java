/*
 * Models an editable cubic Bezier shape as an ordered list of anchor points, each carrying two
 * controls. Each pair of neighbouring points forms one segment, drawn with the start's mControl2
 * and the end's mControl1, and a closed curve adds a segment from the last point back to the
 * first. Factory methods build lines, ovals and rectangles. Editing methods (split, break, delete,
 * smooth, dragging a point on the curve, finger drags that pull neighbours along) change mPoints
 * and then rebuild the Path through updatePath. Geometric transforms load mOpsMatrix, map the
 * points and rebuild the path without refreshing the bounding box.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Pair;

import androidx.core.graphics.ColorUtils;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ru.prinoto.stickman.editor2.tools.BezierTool;
import ru.prinoto.stickman.editor2.tools.drawers.BezierCurveDrawer;
import ru.prinoto.stickman.editor2.tools.points.BezierControl;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.points.DraggablePoint;
import ru.prinoto.stickman.editor2.tools.points.InteractiveUpdatePoint;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;

public class BezierCurve extends Shape{

    /**
     * Distance in canvas units within which catchCurve accepts a segment; scale(sx, sy) also uses
     * it in its minimum-size check.
     */
    private static final float CURVE_CATCH_PRECISION = 40;

    /**
     * Copied by copy and setCurve; nothing else in this class reads it.
     */
    private int mControlsColor = Color.DKGRAY;

    /**
     * Starts with the tool defaults and no points, so updatePath(true) builds an empty path and
     * only refreshes the bounding box.
     */
    public BezierCurve() {
        mFillColor = BezierTool.DEFAULT_FILL_COLOR;
        mStrokeColor = BezierTool.DEFAULT_STROKE_COLOR;
        mStrokeWidth = BezierTool.DEFAULT_STROKE_WIDTH;
        updatePath(true);
    }

    public BezierCurve(int fillColor, int strokeColor, float strokeWidth) {
        super();
        mFillColor = fillColor;
        mStrokeColor = strokeColor;
        mStrokeWidth = strokeWidth;
        updatePath(true);
    }

    // Создание кривой как копии исходной
    public BezierCurve(BezierCurve bc) {
        setCurve(bc);
    }

    /**
     * Opens a closed curve at breakPoint. Rotation brings breakPoint to the head, and a duplicate
     * with the same controls is appended at the tail, so the open curve starts and ends at the
     * same spot. For example [A,B,C,D] broken at C becomes [C,D,A,B,C'].
     */
    private void breakAt(@Nonnull BezierPoint breakPoint) {
        int pointPos = mPoints.indexOf(breakPoint);

        Preconditions.checkState(pointPos >= 0);

        Collections.rotate(mPoints, -pointPos);

        // итератор вернет нам breakPoint в head позиции
        Preconditions.checkState(mPoints.iterator().next() == breakPoint);

        // создаем новую точку
        BezierPoint mirror = new BezierPoint(nextPointId(), breakPoint, true);
        mPoints.add(mirror);
        mirror.mControl1.set(breakPoint.mControl1);
        mirror.mControl2.set(breakPoint.mControl2);

        setClosed(false);
        updatePath(true);
    }

    /**
     * Moves the touched point by the full delta and shifts up to fingerUpdateDepth neighbours on
     * each side by a factor that falls off with ring distance. Indices wrap with modulo, which is
     * why the curve must be closed.
     */
    private void fingerMove(DraggablePoint closestPoint, float dx, float dy) {
        Preconditions.checkState(isClosed());
        Preconditions.checkState(!mPoints.isEmpty());
        Preconditions.checkArgument(mPoints.contains(closestPoint));

        int approxFingerWidth = fingerUpdateDepth();

        int pointsPos = mPoints.indexOf(closestPoint);
        for (int i = 0; i <= approxFingerWidth; i++) {
            if (i == 0) {
                shiftPoint(closestPoint, dx, dy);
            } else {
                float shiftCoef = powDecay(approxFingerWidth, i);
                BezierPoint p1 = mPoints.get((mPoints.size() + pointsPos + i) % mPoints.size());
                BezierPoint p2 = mPoints.get((mPoints.size() + pointsPos - i) % mPoints.size());
                shiftPoint(p1, shiftCoef * dx, shiftCoef * dy);
                shiftPoint(p2, shiftCoef * dx, shiftCoef * dy);
            }
        }
    }

    /**
     * Half the point count, rounded down: 5 points give 2, 6 points give 3.
     */
    private int fingerUpdateDepth() {
        Preconditions.checkState(isClosed());
        Preconditions.checkState(!mPoints.isEmpty());

        int appr = mPoints.size();
        if (appr % 2 != 0) {
            --appr;
        }
        appr = appr / 2;
        return appr;
    }

    public static BezierCurve makeLine(final float x1, final float y1, final float x2, final float y2) {
        BezierCurve bc = new BezierCurve();
        BezierPoint p1 = new BezierPoint(bc.nextPointId(), x1, y1);
        // nextPointId is 1 on the still-empty curve, so the +1 gives the two points ids 1 and 2.
        BezierPoint p2 = new BezierPoint(bc.nextPointId() + 1, x2, y2);

        bc.mPoints.add(p1);
        bc.mPoints.add(p2);

        bc.updatePath(true);
        return bc;
    }

    /**
     * Both p1 and p3 sit at the top (x, y) and p2 sits at the bottom. Controls pushed r to the
     * right and then to the left form the two halves. Ids are 1, 2 and 3 because nextPointId is
     * read before anything is added.
     */
    public static BezierCurve makeOval(final float x, final float y, final float diameter) {
        BezierCurve bc = new BezierCurve();
        BezierPoint p1 = new BezierPoint(bc.nextPointId(), x, y);

        final float r = diameter / 2;

        p1.mControl2 = new BezierControl(p1, x + r, y);

        BezierPoint p2 = new BezierPoint(bc.nextPointId() + 1, x, y + diameter);
        p2.mControl2 = new BezierControl(p2, x - r, y + diameter);
        p2.mControl1 = new BezierControl(p2, x + r, y + diameter);

        BezierPoint p3 = new BezierPoint(bc.nextPointId() + 2, x, y);
        p3.mControl1 = new BezierControl(p3, x - r, y);

        bc.mPoints.add(p1);
        bc.mPoints.add(p2);
        bc.mPoints.add(p3);

        bc.updatePath(true);
        bc.setClosed(true);
        return bc;
    }

    public static BezierCurve makeRectangle(final float x, final float y, final float width, final float height) {
        BezierCurve bc = new BezierCurve();
        // Here nextPointId is called after each add, so the corners get ids 1 to 4 in clockwise
        // order starting top-left.
        bc.mPoints.add(new BezierPoint(bc.nextPointId(), x, y));        // left top
        bc.mPoints.add(new BezierPoint(bc.nextPointId(), x + width, y));  // right top
        bc.mPoints.add(new BezierPoint(bc.nextPointId(), x + width, y + height)); // right bottom
        bc.mPoints.add(new BezierPoint(bc.nextPointId(), x, y + height));
        bc.updatePath(true);
        bc.setClosed(true);
        return bc;
    }

    /**
     * Weight (pos - br)^6 / br^6, which falls from near 1 to 0. For br = 3: pos 1 gives (-2/3)^6 ≈
     * 0.088, pos 2 gives ≈ 0.0014, and pos 3 gives 0, so the outermost ring does not move.
     */
    private static float powDecay(int br, int pos) {
        Preconditions.checkArgument(br > 0);
        Preconditions.checkArgument(pos > 0);
        Preconditions.checkArgument(pos <= br);

        float x = (pos - br) / (float) br;

        return x * x * x * x * x * x;
    }

    /**
     * Moves the curve point at parameter t by exactly (dx, dy) by moving the two inner controls.
     * Control 1 moves by k1·d and contributes 3t(1-t)²·k1·d = coef2·d. Control 2 contributes
     * coef1·d, and the two sum to R·d. At t = 0.5, coef1 = 0.5 and k1 = k2 = 0.5/0.375 ≈ 1.33.
     */
    private void updateSegment(InteractiveUpdatePoint dp, float dx, float dy) {
        final CubicSegment s = dp.segment;

        final float t = dp.holdPoint;
        final float tt = 1 - t;

        final float R = 1;
        float coef1;

        // Near the ends only the nearer control moves: below 1/6 all of the shift goes to the
        // start control, above 5/6 all of it goes to the end control.
        if (t < 1 / 6f) {
            coef1 = 0;
        } else if (t > 5 / 6f) {
            coef1 = 1;
        } else {
            coef1 = t;
        }

        final float coef2 = R - coef1;
        // t is never 0 or 1 here, because catchCurve only creates interactive points for t in
        // (0.1, 0.9). That keeps both denominators non-zero.
        final float k1 = coef2 / (3 * t * tt * tt);
        final float k2 = coef1 / (3 * t * t * tt);

        PointF p1 = new PointF(s.start.mControl2.x + dx * k1, s.start.mControl2.y + dy * k1);
        PointF p2 = new PointF(s.end.mControl1.x + dx * k2, s.end.mControl1.y + dy * k2);

        s.start.mControl2.set(p1);
        s.end.mControl1.set(p2);

        // Keeps the dragged handle on the curve point it now controls.
        dp.x += dx;
        dp.y += dy;

    }

    /**
     * Controls are ensured before each point is appended. The path is not rebuilt, so callers must
     * call updatePath afterwards.
     */
    public void addPoints(BezierPoint... pointsArr) {
        for (BezierPoint p : pointsArr) {
            p.ensureControlPoints();
            mPoints.add(p);
        }
    }

    /**
     * Returns false for an open curve or an unknown id and leaves the curve unchanged.
     */
    public boolean breakPointById(int pointId) {
        Optional<BezierPoint> pointOptional = getPointById(pointId);
        if (!isClosed() || !pointOptional.isPresent()) {
            return false;
        }
        breakAt(pointOptional.get());
        return true;
    }

    /**
     * Returns a handler for dragging the curve itself, or null. The first segment within
     * CURVE_CATCH_PRECISION decides. If its nearest parameter lies outside (0.1, 0.9), the result
     * is null even when a later segment would qualify.
     */
    @Nullable
    public PointHandler catchCurve(PointF point) {
        for (CubicSegment s : segments()) {
            BezierControl b1 = s.start.mControl2;
            BezierControl b2 = s.end.mControl1;

            // first is used as the distance to the segment and second as the curve parameter of
            // the nearest point.
            Pair<Float, Float> nearestPointInt = BezierMath.distance(point, s.start, b1, b2, s.end);

            // the first segment close enough decides the result
            if (nearestPointInt.first <= CURVE_CATCH_PRECISION) {
                PointF nearestPoint = BezierMath.bezier(s.start, b1, b2, s.end, nearestPointInt.second);
                if (nearestPointInt.second > 0.1 && nearestPointInt.second < 0.9) {
                    InteractiveUpdatePoint p = new InteractiveUpdatePoint(nearestPoint, s, nearestPointInt.second);
                    return p.mHandler;
                }
                return null;
            }
        }
        return null;
    }

    @Override
    public void clear() {
        // Also resets the closed flag, so a curve refilled through setCurve takes its closed state
        // only from the source curve.
        super.clear();
        mIsClosed = false;
    }

    /**
     * Iterates endlessly from curvePos, wrapping past the end; hasNext is always true, so callers
     * must stop on their own.
     */
    public Iterator<BezierPoint> closedPointsForward(int curvePos) {
        Preconditions.checkArgument(isClosed());

        return new PointIterator(curvePos) {

            @Override
            public boolean hasNext() {
                return true;
            }

            @Override
            int nextIdx() {
                Preconditions.checkArgument(idx >= 0);
                int result = idx % mPoints.size();
                ++idx;
                return result;
            }
        };
    }

    /**
     * Tests only the bounding box, not the path itself.
     */
    @Override
    public boolean containsQuick(float x, float y) {
        return mBb.contains(x, y);
    }

    /**
     * Builds a new curve from fresh BezierPoint objects made from each point, copies the colours,
     * width and closed flag, then rebuilds the path, bounding box and handlers.
     */
    public BezierCurve copy() {
        BezierCurve bc = new BezierCurve();
        for (int i = 0; i < mPoints.size(); ++i) {
            bc.mPoints.add(new BezierPoint(mPoints.get(i)));
        }
        bc.mStrokeColor = mStrokeColor;
        bc.mFillColor = mFillColor;
        bc.mControlsColor = mControlsColor;
        bc.mStrokeWidth = mStrokeWidth;
        bc.mIsClosed = mIsClosed;
        bc.updatePath(true);
        bc.updateHandlers();
        return bc;
    }

    /**
     * Removes the first point with that id and rebuilds the path and bounding box. Returns false
     * if no point has the id.
     */
    public boolean deletePointById(int pointId) {

        Optional<BezierPoint> pointOptional = getPointById(pointId);
        if (!pointOptional.isPresent()) {
            return false;
        }
        mPoints.remove(pointOptional.get());
        updatePath(true);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        BezierCurveDrawer.drawPath(this, canvas);
    }

    /**
     * Scans every segment, including the closing one when closed, and keeps the strictly smallest
     * distance. Returns null when no segment was measured.
     */
    @Nullable
    public Position findClosestPosition(PointF point) {

        float distance = Float.MAX_VALUE;
        float t = 0;
        CubicSegment sc = null;
        PointF targetPoint = null;

        for (int i = 0; i < mPoints.size() - 1; ++i) {

            BezierPoint p1 = mPoints.get(i);
            BezierPoint p2 = mPoints.get(i + 1);
            final BezierControl b1 = p1.mControl2;
            final BezierControl b2 = p2.mControl1;
            final Pair<Float, Float> dt = BezierMath.distance(point, p1, b1, b2, p2);
            if (dt.first < distance) {
                distance = dt.first;
                t = dt.second;
                sc = new CubicSegment(p1, p2);
                targetPoint = BezierMath.bezier(p1, b1, b2, p2, dt.second);
            }
        }

        if (isClosed()) {
            BezierPoint p1 = mPoints.get(mPoints.size() - 1);
            BezierPoint p2 = mPoints.get(0);
            final BezierControl b1 = p1.mControl2;
            final BezierControl b2 = p2.mControl1;
            final Pair<Float, Float> dt = BezierMath.distance(point, p1, b1, b2, p2);
            if (dt.first < distance) {
                distance = dt.first;
                t = dt.second;
                sc = new CubicSegment(p1, p2);
                targetPoint = BezierMath.bezier(p1, b1, b2, p2, dt.second);
            }
        }

        if (sc != null && targetPoint != null) {
            return new Position(sc, targetPoint, t);
        } else {
            return null;
        }

    }

    /**
     * Finger-style spreading applies only to anchor points on closed curves; other handlers are
     * ignored here.
     */
    public void fingerMoveHandler(PointHandler mCatchedHandler, float dx, float dy) {
        if (isClosed() && mCatchedHandler.getPoint().getType() == DraggablePoint.TYPE.BEZIER) {
            fingerMove(mCatchedHandler.getPoint(), dx, dy);
        }
    }

    /**
     * Shifts alpha down and masks it, so sign extension does not matter: 0x80FF0000 yields 128.
     */
    public int getFillOpacity() {
        return (mFillColor >> 24) & 0xFF;
    }

    /**
     * Forces alpha to 0xFF while keeping the RGB bits.
     */
    public int getFillPureColor() {
        return mFillColor | 0xFF000000;
    }

    @Nullable
    public BezierPoint getFirstPoint() {
        if (isEmpty()) {
            return null;
        }
        return mPoints.get(0);
    }

    @Nullable
    public BezierPoint getLastPoint() {
        if (isEmpty()) {
            return null;
        }
        return mPoints.get(mPoints.size() - 1);
    }

    /**
     * Wraps from the last point to the first only when closed; an open curve gives null at its
     * end.
     */
    @Nullable
    public BezierPoint getNextPoint(BezierPoint p) {
        if (mPoints.size() == 1) {
            return null;
        }
        int pos = mPoints.indexOf(p);
        if (pos == mPoints.size() - 1) {
            if (mIsClosed) {
                return mPoints.get(0);
            } else {
                return null;
            }
        }
        return mPoints.get(pos + 1);
    }

    /**
     * Linear search that returns the first point whose mId matches, or an absent Optional.
     */
    public Optional<BezierPoint> getPointById(int pointId) {
        Predicate<BezierPoint> predicate = point -> point.mId == pointId;
        Optional<BezierPoint> pointOptional = Iterables.tryFind(mPoints, predicate);
        return pointOptional;
    }

    /**
     * Closed curves wrap the index: with 4 points, index 5 maps to point 1. Open curves use the
     * index as is.
     */
    public BezierPoint getPointByIndex(int index) {
        int goodIdx;
        if (isClosed()) {
            goodIdx = index % mPoints.size();
        } else {
            goodIdx = index;
        }
        return mPoints.get(goodIdx);
    }

    /**
     * Returns the live list, so changes made through it skip updatePath.
     */
    public List<BezierPoint> getPoints() {
        return mPoints;
    }

    /**
     * Mirror of getNextPoint: wraps from the first point to the last only when closed.
     */
    @Nullable
    public BezierPoint getPreviousPoint(BezierPoint p) {
        if (mPoints.size() == 1) {
            return null;
        }

        int pos = mPoints.indexOf(p);
        if (pos == 0) {
            if (mIsClosed) {
                return mPoints.get(mPoints.size() - 1);
            } else {
                return null;
            }

        }
        return mPoints.get(pos - 1);
    }

    public int getStrokeOpacity() {
        return (mStrokeColor >> 24) & 0xFF;
    }

    public int getStrokePureColor() {
        return mStrokeColor | 0xFF000000;
    }

    public boolean isClosed() {
        return mIsClosed;
    }

    public boolean isEmpty() {
        return mPoints.size() == 0;
    }

    // точек меньше 2 (на деле всё равно 0 или 1)
    public boolean isTrivial() {
        return mPoints.size() < 2;
    }

    /**
     * Dragging a point on the curve is damped to 60% of the finger delta and refreshes only the
     * path. Every other handler type falls back to the Shape behaviour.
     */
    @Override
    public void moveHandler(PointHandler mCatchedHandler, float dx, float dy) {
        if (mCatchedHandler.getPoint().getType() == DraggablePoint.TYPE.INTERACTIVE) {
            updateSegment((InteractiveUpdatePoint) mCatchedHandler.getPoint(), 0.6f * dx, 0.6f * dy);
            updatePath(false);
        } else {
            super.moveHandler(mCatchedHandler, dx, dy);
        }
    }

    /**
     * @return id на единицу больше максимального id точек этой кривой
     */
    public int nextPointId() {
        if (isEmpty()) {
            return 1;
        }
        final BezierPoint maxP = Collections.max(
                mPoints,
                (lhs, rhs) -> Integer.compare(lhs.mId, rhs.mId)
        );
        return maxP.mId + 1;
    }

    /**
     * Walks from curvePos down to index 0 inclusive, without wrapping.
     */
    public Iterator<BezierPoint> pointsBackward(int curvePos) {
        return new PointIterator(curvePos) {

            @Override
            public boolean hasNext() {
                return idx >= 0;
            }

            @Override
            int nextIdx() {
                return idx--;
            }

        };
    }

    public int pointsCount() {
        return mPoints.size();
    }

    /**
     * Walks from curvePos up to the last index inclusive, without wrapping.
     */
    public Iterator<BezierPoint> pointsForward(int curvePos) {
        return new PointIterator(curvePos) {

            @Override
            public boolean hasNext() {
                return idx <= pointsCount() - 1;
            }

            @Override
            int nextIdx() {
                return idx++;
            }
        };
    }

    @Override
    public void rotate(float angle) {
        // setRotate replaces the matrix contents, so the rotation about the box centre is not
        // combined with earlier operations.
        mOpsMatrix.setRotate(angle, mBb.getCentre().x, mBb.getCentre().y);
        mapPoints();
        updatePath(false);
    }

    public void scale(float scale) {
        mOpsMatrix.reset();
        mOpsMatrix.postScale(scale, scale, mBb.getCentre().x, mBb.getCentre().y);
        mapPoints();
        updatePath(false);
    }

    @Override
    public void scale(float sx, float sy) {
        // Shrinking is refused on an axis once the box is under 65 units wide or tall (40 + 25).
        // For example, with width 60 and sx 0.9, sx becomes 1 while sy still applies.
        if (sx < 1 && (mBb.getWidth() - CURVE_CATCH_PRECISION) < 25) {
            sx = 1;
        }
        if (sy < 1 && (mBb.getHeight() - CURVE_CATCH_PRECISION) < 25) {
            sy = 1;
        }
        mOpsMatrix.reset();
        mOpsMatrix.postScale(sx, sy, mBb.getCentre().x, mBb.getCentre().y);
        mapPoints();
        updatePath(false);
    }

    /**
     * Scales about a caller-given pivot instead of the bounding-box centre.
     */
    public void scale(float sx, float sy, PointF point) {
        mOpsMatrix.reset();
        mOpsMatrix.postScale(sx, sy, point.x, point.y);
        mapPoints();
        updatePath(false);
    }

    /**
     * Segment idx joins point idx to the next point, wrapping for the closing segment. With 3
     * closed points, idx 2 joins point 2 to point 0; idx 3 throws.
     */
    public CubicSegment segment(int idx) {
        if (idx >= segmentsCount()) {
            throw new NoSuchElementException();
        }

        final BezierPoint p1 = mPoints.get(idx);
        final BezierPoint p2 = mPoints.get((idx + 1) % mPoints.size());

        return new CubicSegment(p1, p2);
    }

    public Iterator<CubicSegment> segmentIterator() {
        return new Iterator<CubicSegment>() {

            private int index = 0;

            @Override
            public boolean hasNext() {
                // Open curves have one segment fewer than points; closed curves have one per
                // point.
                return isClosed() ? index < mPoints.size() : index < mPoints.size() - 1;
            }

            @Override
            public CubicSegment next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                final BezierPoint p1 = mPoints.get(index);
                final BezierPoint p2 = mPoints.get((index + 1) % mPoints.size());
                ++index;

                return new CubicSegment(p1, p2);
            }
        };
    }

    /**
     * Each iteration gets a fresh iterator that reads mPoints live.
     */
    public Iterable<CubicSegment> segments() {
        return this::segmentIterator;
    }

    /**
     * @return количество сегментов кривой
     */
    public int segmentsCount() {
        return isClosed() ? mPoints.size() : mPoints.size() - 1;
    }

    public void setClosed(boolean isClosed) {
        mIsClosed = isClosed;
    }

    void setCurve(BezierCurve curve) {
        clear();
        for (int i = 0; i < curve.mPoints.size(); ++i) {
            addPoints(new BezierPoint(curve.mPoints.get(i)));
        }
        mStrokeColor = curve.mStrokeColor;
        mFillColor = curve.mFillColor;
        mControlsColor = curve.mControlsColor;
        mStrokeWidth = curve.mStrokeWidth;
        mIsClosed = curve.mIsClosed;
        updatePath(true);
        updateHandlers();
    }

    /**
     * With keepOpacity the current alpha survives. For example, current alpha 0x80 and new colour
     * 0xFF00FF00 give 0x8000FF00.
     */
    public void setFillColor(int color, boolean keepOpacity) {
        if (keepOpacity) {
            mFillColor = ColorUtils.setAlphaComponent(color, getFillOpacity());
        } else {
            mFillColor = color;
        }
    }

    public void setStrokeColor(int color, boolean keepOpacity) {
        if (keepOpacity) {
            mStrokeColor = ColorUtils.setAlphaComponent(color, getStrokeOpacity());
        } else {
            mStrokeColor = color;
        }
    }

    @Override
    public void shiftBy(float dx, float dy) {
        mOpsMatrix.setTranslate(dx, dy);
        mapPoints();
        updatePath(false);
    }

    /**
     * Как сглаживание происходит
     * <ol>
     * <li> Берем 1й, 4й, 7й, ... контрольные точки
     * <li> контрольную точку C1 делаем равной точке P1 как концу предыдущей кривой
     * <li> контрольную точку C2 делаем равной точке P2 как началу следующей кривой
     * </ol>
     */
    public void smooth() {
        // Keeps every third point while i < size - 4 and sets its controls to its neighbours'
        // positions, then appends the trailing points unchanged. With 10 points it keeps 0 and 3
        // and then appends 6 to 9. Needs at least one point because of get(0).
        List<BezierPoint> newpoints = new LinkedList<>();

        mPath.reset();
        mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);

        int interatedPoints = 0;
        for (int i = 0; i < mPoints.size() - 4; i = i + 3, interatedPoints += 3) {

            BezierPoint p = mPoints.get(i);
            p.mProp = BezierPoint.PROP.NO;
            newpoints.add(p);

            if (i != 0) {
                BezierPoint prev = mPoints.get(i - 1);
                p.mControl1.set(prev.x, prev.y);
            }

            if (i != mPoints.size() - 1) {
                BezierPoint next = mPoints.get(i + 1);
                p.mControl2.set(next.x, next.y);
            }

        }

        for (int i = mPoints.size() - interatedPoints; i > 0; i--) {
            newpoints.add(mPoints.get(mPoints.size() - i));
        }

        // The first point is marked START and the last END after the rebuild.
        mPoints = newpoints;
        mPoints.get(0).mProp = BezierPoint.PROP.START;
        mPoints.get(mPoints.size() - 1).mProp = BezierPoint.PROP.END;
    }

    /**
     * Splits with de Casteljau at t, so the curve keeps its shape. The new anchor lies at B(t)
     * with controls t12 and t23. The outer controls shrink to t1 and t3. The path is not rebuilt
     * here.
     */
    public void splitAt(CubicSegment segment, float t) {
        if (mPoints.size() < 2) {
            return;
        }

        BezierPoint p1 = segment.start;
        BezierPoint p2 = segment.end;
        BezierControl b1 = segment.start.mControl2;
        BezierControl b2 = segment.end.mControl1;

        PointF t1 = BezierMath.between(p1, b1, t);
        PointF t2 = BezierMath.between(b1, b2, t);
        PointF t3 = BezierMath.between(b2, p2, t);

        PointF t12 = BezierMath.between(t1, t2, t);
        PointF t23 = BezierMath.between(t2, t3, t);

        PointF t123 = BezierMath.bezier(p1, b1, b2, p2, t);

        BezierPoint newPoint = new BezierPoint(nextPointId(), t123, false);
        newPoint.mControl1 = new BezierControl(newPoint, t12.x, t12.y);
        newPoint.mControl2 = new BezierControl(newPoint, t23.x, t23.y);
        segment.start.mControl2 = new BezierControl(segment.start, t1.x, t1.y);
        segment.end.mControl1 = new BezierControl(segment.end, t3.x, t3.y);

        // Inserting before segment.end also handles the closing segment: its end is index 0, so
        // the new point goes to the head, which sits between the last point and the old first
        // point in cyclic order.
        int curve2New = mPoints.indexOf(segment.end);
        mPoints.add(curve2New, newPoint);

    }

    /**
     * True when the bounding-box area is below 9: a 2×4 box (8) counts as too small, a 3×3 box (9)
     * does not.
     */
    public boolean tooSmall() {
        final BoundingBox bb = makeBoundingBox(false);
        return bb.getHeight() * bb.getWidth() < 9;
    }

    public void transform(Matrix m) {
        mOpsMatrix.set(m);
        mapPoints();
        updatePath(false);
    }

    public boolean undo() {
        return true;
    }

    /**
     * Rebuilds the Path from scratch: one moveTo, then a cubicTo per segment, using the start's
     * mControl2 and the end's mControl1. updateBb = false skips the bounding-box refresh during
     * interactive moves.
     */
    @Override
    public Path updatePath(boolean updateBb) {
        mPath.reset();

        if (mPoints.size() == 0) {
            return mPath;
        }

        mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);

        for (int i = 0; i < mPoints.size() - 1; ++i) {

            final BezierPoint p1 = mPoints.get(i);
            final BezierPoint p2 = mPoints.get(i + 1);
            final BezierControl b1 = p1.mControl2;
            final BezierControl b2 = p2.mControl1;

            mPath.cubicTo(b1.x, b1.y, b2.x, b2.y, p2.x, p2.y);
        }

        if (isClosed()) {
            final BezierPoint p1 = mPoints.get(mPoints.size() - 1);
            final BezierPoint p2 = mPoints.get(0);
            final BezierControl b1 = p1.mControl2;
            final BezierControl b2 = p2.mControl1;

            mPath.cubicTo(b1.x, b1.y, b2.x, b2.y, p2.x, p2.y);
        }

        if (updateBb) {
            mBb.update();
        }

        return mPath;
    }

    /**
     * Shared base for the forward and backward point walks; subclasses decide the stop condition
     * and how idx advances. The start index must already be a valid position.
     */
    private abstract class PointIterator implements Iterator<BezierPoint> {
        int idx;

        public PointIterator(int idx) {
            Preconditions.checkArgument(idx >= 0 && idx < pointsCount());
            this.idx = idx;
        }

        @Override
        public BezierPoint next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            return mPoints.get(nextIdx());
        }

        abstract int nextIdx();

    }

    /**
     * Location on the curve: the segment, the point on it and the parameter t. t is checked by
     * BezierMath.checkCurveParameter before any field is set.
     */
    public static class Position {
        public final CubicSegment segment;
        public final PointF point;
        public final float t;

        public Position(CubicSegment segment, float t) {
            this(segment, segment.pointAt(t), t);
        }

        public Position(CubicSegment segment, PointF point, float t) {
            BezierMath.checkCurveParameter(t);
            this.segment = segment;
            this.point = point;
            this.t = t;
        }

        @Override
        public String toString() {
            return "Position{" +
                    "segment=" + segment +
                    ", point=" + point +
                    ", t=" + t +
                    '}';
        }
    }
}
