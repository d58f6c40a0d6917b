/*
 * Abstract base for editable Bezier shapes: it keeps a list of BezierPoint anchors, each with two
 * controls, a Path that subclasses rebuild in updatePath, and a BoundingBox built in the
 * constructor. Handler hit tests either look at each point's handler box or pick the nearest point
 * within a size limit, while containsExact tests one pixel by drawing into a one-pixel bitmap.
 * moveHandler routes drags: the bounding box's scale handle rescales the shape, and any other
 * handler moves its point through shiftPoint, which translates with the shared mOpsMatrix and then
 * rebuilds the path.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.lansatro.commons.utils.ScrProps;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ru.prinoto.stickman.editor2.tools.IScaleProvider;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.points.DraggablePoint;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;
import ru.prinoto.stickman.editor2.utils.MathUtils;

public abstract class Shape {

    /**
     * Stroke width that containsExact uses for open shapes, so a tap near a thin line still hits.
     */
    public static final float MAX_STROKE_WIDTH = 50;

    public BoundingBox makeBoundingBox(boolean b) {
        BoundingBox newBb = new BoundingBox(this);
        newBb.update(b);
        return newBb;
    }

    /**
     * Moves the point by the given delta and rebuilds the path
     */
    public void shiftPoint(DraggablePoint point, float deltaX, float deltaY) {
        mOpsMatrix.reset();
        mOpsMatrix.setTranslate(deltaX, deltaY);
        point.map(mOpsMatrix);
        updatePath(false);
    }

    public void updateBB() {
        mBb.update();
    }

    /**
     * Scales the whole shape
     */
    public abstract void scale(float dx, float dy);

    /**
     * Moves the whole shape by the given delta
     */
    public abstract void shiftBy(float dx, float dy);

    /**
     * Rotates the whole shape
     */
    public abstract void rotate(float r);

    public boolean containsExact(float x, float y) {
        // The canvas is translated by (-x, -y), so only the shape pixel at (x, y) lands in the
        // one-pixel bitmap; any non-zero pixel value counts as a hit.
        Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(b);
        Matrix mx = new Matrix();
        mx.setTranslate(-x, -y);
        c.setMatrix(mx);
        c.clipRect(x, y, x + 1, y + 1);

        if (!mIsClosed) {
            float curStrokeW = mStrokeWidth;
            // The real width is saved and restored around draw, so the widened stroke only affects
            // this test.
            mStrokeWidth = MAX_STROKE_WIDTH;
            draw(c);
            mStrokeWidth = curStrokeW;
        } else {
            draw(c);
        }

        int pixel = b.getPixel(0, 0);
        return pixel == 0 ? false : true;
    }

    public abstract boolean containsQuick(float x, float y);

    /**
     * @param bb bounding box to scale around its center
     * @param s  scale factor
     */
    public static RectF scaledBB(@Nonnull RectF bb, float s) {
        // Both sides grow by the offset taken from the width, e.g. a 20x10 box with s = 1.5 gives
        // wOffset 5 and becomes 30x20, not 30x15.
        float wOffset = (bb.width() * s - bb.width()) / 2;
        // we inset a bounding box, but it will work for any direction
        RectF result = new RectF(bb);
        result.inset(-wOffset, -wOffset);
        return result;
    }

    public Optional<PointHandler> findHandlerAtPoint(@Nonnull PointF where, @Nullable IScaleProvider scaler) {
        float curScale = scaler == null ? 1 : scaler.getScale();
        // Each anchor is tested before its two controls, in list order, so the first matching box
        // wins when boxes overlap.
        for (BezierPoint point : mPoints) {
            if (scaledBB(point.mHandler.mBb, curScale).contains(where.x, where.y)) {
                return Optional.of(point.mHandler);
            } else if (scaledBB(point.mControl1.mHandler.mBb, curScale).contains(where.x, where.y)) {
                return Optional.of(point.mControl1.mHandler);
            } else if (scaledBB(point.mControl2.mHandler.mBb, curScale).contains(where.x, where.y)) {
                return Optional.of(point.mControl2.mHandler);
            }
        }
        return Optional.absent();
    }

    @Deprecated
    public PointHandler findHandlerAtPoint(PointF where) {
        for (BezierPoint point : mPoints) {
            if (point.mHandler.mBb.contains(where.x, where.y)) {
                return point.mHandler;
            } else if (point.mControl1.mHandler.mBb.contains(where.x, where.y)) {
                return point.mControl1.mHandler;
            } else if (point.mControl2.mHandler.mBb.contains(where.x, where.y)) {
                return point.mControl2.mHandler;
            }
        }
        return null;
    }

    public Optional<PointHandler> findHandlerAtPoint2(@Nonnull PointF where, @Nullable IScaleProvider scaler) {
        float closestDist = Float.MAX_VALUE;
        DraggablePoint closest = null;
        // Flattens every anchor and its two controls into one sequence; the strict comparison
        // keeps the first of equally distant points.
        Iterable<DraggablePoint> points = FluentIterable.from(mPoints).transformAndConcat(p -> FluentIterable.of(p, p.mControl1, p.mControl2));
        for (DraggablePoint point : points) {
            float dist = point.distanceTo(where);
            if (dist < closestDist) {
                closestDist = dist;
                closest = point;
            }
        }

        float scale = scaler == null ? 1 : scaler.getScale();
        if (closest == null) {
            return Optional.absent();
        } else if (closestDist > scale * closest.DEFAULT_POINT_BB_SIZE) {
            return Optional.absent();
        } else {
            return Optional.of(closest.mHandler);
        }
    }

    public boolean joinPoints(BezierPoint p1, BezierPoint p2) {
        // Both points must belong to this shape; otherwise nothing changes and false is returned.
        if (mPoints.contains(p1) && mPoints.contains(p2)) {
            // remove p2 and take over its first control into p1
            mPoints.remove(p2);
            p1.mControl1.set(p2.mControl1.x, p2.mControl1.y);
            updatePath(true);
            return true;
        }
        return false;
    }

    public BoundingBox getBoundingBox() {
        return mBb;
    }

    public void clear() {
        mPoints.clear();
        mPath.reset();
        mBb.reset();
    }

    public boolean areClose(BezierPoint p1, BezierPoint p2) {
        // Points count as close when their distance is below 30 passed through ScrProps.scale.
        return MathUtils.getLength(p1, p2) < ScrProps.scale(30);
    }

    public void moveHandler(PointHandler handler, float dx, float dy) {
        // Identity check: only the bounding box's own scale handle rescales; every other handler
        // moves its point.
        if (mBb.mScalePoint.mHandler == handler) {
            mBb.handleRescaling(dx, dy);
        } else {
            shiftPoint(handler.mPoint, dx, dy);
        }
    }

    public void moveRotateHandler(PointHandler handler, float r) {
        mBb.handleRotating(r);
    }

    public void moveScaleHandler(PointHandler handler, float dx, float dy) {
        mBb.handleRescaling(dx, dy);
    }

    protected void mapPoints() {
        for (BezierPoint point : mPoints) {
            // Applies whatever transform is currently in mOpsMatrix to every point; the path is
            // not rebuilt here.
            point.map(mOpsMatrix);
        }
    }

    public Path getPath() {
        return mPath;
    }

    public void updateHandlers() {
        for (DraggablePoint point : mPoints) {
            point.updateHandlers();
        }
    }

    /**
     * In this class draw paints nothing, so containsExact finds no pixel unless a subclass draws.
     */
    public void draw(Canvas canv) {

    }

    public abstract Path updatePath(boolean flag);

    public BoundingBox mBb;

    Path mPath;

    public List<BezierPoint> mPoints;

    /**
     * Chooses in containsExact between drawing as is and drawing with the widened stroke.
     */
    boolean mIsClosed = false;

    public int mStrokeColor = 0xFFFFFF00;

    public int mFillColor = 0xFFFFFFFF;

    public float mStrokeWidth = 16.666666F;

    Matrix mOpsMatrix;

    static Paint sStrokePaint = new Paint();

    static Paint sFillPaint = new Paint();

    Shape() {
        // mPoints and mPath are created before makeBoundingBox passes this shape to a new
        // BoundingBox, so they are not null while the box is built.
        mOpsMatrix = new Matrix();
        mPoints = new LinkedList<BezierPoint>();
        mPath = new Path();
        mBb = makeBoundingBox(true);
    }

    static {
        // The paints are static and set up once, so every shape shares them; round caps and joins
        // soften stroke ends and corners.
        sStrokePaint.setStyle(Paint.Style.STROKE);
        sStrokePaint.setAntiAlias(true);
        sStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        sStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        sFillPaint.setStyle(Paint.Style.FILL);
        sFillPaint.setAntiAlias(true);
    }

}
