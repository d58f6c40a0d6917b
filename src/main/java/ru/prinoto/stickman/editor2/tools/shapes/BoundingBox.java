/*
 * Keeps a padded axis-aligned rectangle around a shape's path, together with two draggable
 * handles. update() re-reads the path bounds, rebuilds this Path as that rectangle and repositions
 * the handles. Hit tests check the handles' own boxes. The rescale and rotate handlers change the
 * shape first and then call update(), so the box follows the change.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import ru.prinoto.stickman.editor2.tools.points.DraggablePoint;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;
import ru.prinoto.stickman.editor2.utils.Constants;
import ru.prinoto.stickman.editor2.vector.CommandsManager;

/**
 * Bounding box of a controlled shape, with handlers for scaling and rotating it
 */

public class BoundingBox extends Path {

    /**
     * Offsets from the box's right edge: the rotating handle sits 90 units right of it at
     * mid-height, and the scaling handle 30 units right and 30 above the top.
     */
    public static final int ROTATE_HANDLER_DIST = 90;
    public static final int SCALE_HANDLER_DIST = 30;
    public static final int ROTATING_POINT_ID = -3;
    public static final int SCALING_POINT_ID = -2;

    public static final int PADDING = 20;
    public static final int HANDLER_RAD = 35;

    /**
     * Static, so every box shares these paints. draw() sets their color and width on each call.
     */
    private static Paint sPaint = new Paint();
    private static Paint sHandlersPaint = new Paint();

    private static int SCALE_COLOR = Color.parseColor("#2f74ff");
    private static int ROT_COLOR = Color.parseColor("#ff9100");

    static {
        sHandlersPaint.setStyle(Paint.Style.FILL);
        sHandlersPaint.setAntiAlias(true);

        sPaint.setStyle(Paint.Style.STROKE);
        sPaint.setStrokeWidth(5);
        sPaint.setColor(Color.YELLOW);
    }

    // handlers for scaling and rotating
    public DraggablePoint mScalePoint = new DraggablePoint(SCALING_POINT_ID, 0, 0);
    public DraggablePoint mRotatingPoint = new DraggablePoint(ROTATING_POINT_ID, 0, 0);
    public PointF mCenter = new PointF();
    public PointF mPivot = new PointF();

    /**
     * Holds the bounds from the most recent update(). Before the first call it is empty, and
     * contains() and the size getters reflect that.
     */
    private RectF mRectBb = new RectF();

    private Shape mControlledShape;

    public BoundingBox(Shape controlledFigure) {
        mControlledShape = controlledFigure;
    }

    public PointHandler checkRotatingHandler(PointF pointF) {
      if (mRotatingPoint.mHandler.mBb.contains(pointF.x, pointF.y)) {
        return mRotatingPoint.mHandler;
      } else {
        return null;
      }
    }

    public PointHandler checkScalingHandler(PointF pointF) {
      if (mScalePoint.mHandler.mBb.contains(pointF.x, pointF.y)) {
        return mScalePoint.mHandler;
      } else {
        return null;
      }
    }

    public boolean contains(float x, float y) {
        return mRectBb.contains(x, y);
    }

    public boolean contains(PointF pointF) {
        return mRectBb.contains(pointF.x, pointF.y);
    }

    public void draw(Canvas canvas) {
        // Stroke width and handle radius are divided by the scale factor to keep them the same on
        // screen. At factor 2 the stroke is 2 units and the radius 17.5.
        float scaleFactor = CommandsManager.sInstance.getScaleFactor();

        sPaint.setStrokeWidth(4 / scaleFactor);
        canvas.drawPath(this, sPaint);

        sHandlersPaint.setColor(SCALE_COLOR);
        canvas.drawCircle(mScalePoint.x, mScalePoint.y, HANDLER_RAD / scaleFactor, sHandlersPaint);
        sHandlersPaint.setColor(ROT_COLOR);
        canvas.drawCircle(mRotatingPoint.x, mRotatingPoint.y, HANDLER_RAD / scaleFactor, sHandlersPaint);
    }

    /**
     * Tests only the scaling handle, exactly as checkScalingHandler does. It returns null on a
     * miss.
     */
    public PointHandler findHandlerAtPoint(PointF point) {
        if (mScalePoint.mHandler.mBb.contains(point.x, point.y)) {
            return mScalePoint.mHandler;
        } else {
            return null;
        }
    }

    /**
     * Returns the field itself, so the caller's reference keeps changing with later updates.
     */
    public PointF getCentre() {
        return mCenter;
    }

    public float getHeight() {
        return mRectBb.height();
    }

    public float getWidth() {
        return mRectBb.width();
    }

    public boolean handleRescaling(float diffx, float diffy) {
        float cx = mCenter.x;
        float cy = mCenter.y;

        float x_new = mScalePoint.x;
        float y_new = mScalePoint.y;
        // Ratio of the handle's new and old distance from the centre. With centre x 100, handle x
        // 200 and diffx 50, kx = 150 / 100 = 1.5. A handle level with the centre divides by zero.
        float kx = (x_new + diffx - cx) / (x_new - cx);
        float ky = (y_new + diffy - cy) / (y_new - cy);
        mControlledShape.scale(kx, Constants.KEEP_RATIO ? kx : ky);

        if (Constants.SCALE_BORDER) {
          // The stroke scales with the geometric mean of the factors: width 10 at 1.5 by 1.5
          // becomes 15. Results outside (5, 30), and NaN from a negative product, leave the width
          // unchanged.
          float newBorder = (float) ((double) mControlledShape.mStrokeWidth * Math.sqrt(kx * ky));
          if (newBorder < 30 && newBorder > 5) {
            mControlledShape.mStrokeWidth = newBorder;
          }
        }

        // The shape was changed through its own scale(), so the rectangle and handles are
        // recomputed here.
        update();

        return true;
    }

    public boolean handleRotating(float angle) {
        mControlledShape.rotate(angle);
        update();
        return true;
    }

    /**
     * Returns new corner points in the order top-left, top-right, bottom-right, bottom-left of the
     * padded rectangle.
     */
    public PointF[] points() {
        PointF[] res = new PointF[4];
        res[0] = new PointF(mRectBb.left, mRectBb.top);
        res[1] = new PointF(mRectBb.right, mRectBb.top);
        res[2] = new PointF(mRectBb.right, mRectBb.bottom);
        res[3] = new PointF(mRectBb.left, mRectBb.bottom);
        return res;
    }

    public RectF update() {
        return update(true);
    }

    public RectF update(boolean pad) {
        Path p1 = mControlledShape.mPath;

        // The false flag computes bounds from the path's points, including curve control points,
        // rather than exact curve bounds. The stroke width is added afterwards so thick lines fit.
        p1.computeBounds(mRectBb, false);

        if (pad) {
            mRectBb.bottom += mControlledShape.mStrokeWidth;
            mRectBb.top -= mControlledShape.mStrokeWidth;
            mRectBb.right += mControlledShape.mStrokeWidth;
            mRectBb.left -= mControlledShape.mStrokeWidth;
        }

        mCenter.x = mRectBb.centerX();
        mCenter.y = mRectBb.centerY();

        // Clearing is required because Path accumulates contours: without it every update would
        // add another rectangle.
        reset();

        addRect(mRectBb, Direction.CCW);

        // Handles are re-placed from the new bounds, then asked to refresh their hit boxes.
        mScalePoint.set(mRectBb.right + BoundingBox.SCALE_HANDLER_DIST, mRectBb.top - BoundingBox.SCALE_HANDLER_DIST);
        mScalePoint.mHandler.mExtraSize = true;
        mScalePoint.updateHandlers();

        mRotatingPoint.set(mRectBb.right + BoundingBox.ROTATE_HANDLER_DIST, mRectBb.centerY());
        mRotatingPoint.mHandler.mExtraSize = true;
        mRotatingPoint.updateHandlers();

        return mRectBb;
    }

}
