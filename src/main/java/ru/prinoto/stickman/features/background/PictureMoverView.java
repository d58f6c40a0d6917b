/*
 * Shows a bitmap that the user drags with one finger, pinches to scale and twists with two fingers
 * to rotate, keeping the result in the public PictureMove mMove. A single pointer changes mMove
 * directly. Two pointers go through the scale detector and its added rotation methods. Every
 * change rebuilds mMatrix from mMove in updateMatrix, optionally refreshes the inverse matrix used
 * to map touch points, and then runs the commit hook that subclasses override. An optional
 * listener hears when a gesture starts, progresses and finishes.
 */
package ru.prinoto.stickman.features.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.lansatro.commons.utils.ScrProps;

import ru.prinoto.stickman.core.PictureMove;

public class PictureMoverView extends ImageView {
    /**
     * Drag deltas are divided by this base scale: with a multiplier of 2, a 10-pixel finger move
     * adds 5 to the translation.
     */
    public float mDefaultMultiplier = 1;
    public float mConstantXOffset, mConstantYOffset;
    protected Matrix mMatrix = new Matrix();
    protected Matrix mInvertMatrix = new Matrix();
    protected float mCenterX, mCenterY;
    protected Bitmap mImage;
    /**
     * Turns on bitmap filtering, so the scaled or rotated image is drawn smoothed.
     */
    protected PaintFlagsDrawFilter mPaintFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);

    /**
     * The bounds are checked before each pinch step, so one step can carry the scale a little past
     * them. For example, 2.1 times 1.1 gives 2.31.
     */
    protected static final float MAX_SCALE = 2.2f;
    protected static final float MIN_SCALE = 0.2f;

    /**
     * -1 means no finger is down. ACTION_DOWN and every drag step overwrite these values.
     */
    protected float mLastDownX = -1;
    protected float mLastDownY = -1;

    public boolean mNoScaling = false;
    /**
     * Package-visible so subclasses can build their canvas transform in it. The pinch handler
     * inverts it.
     */
    Matrix mOpMatrix = new Matrix();
    private float[] mTouchPoint1 = {0, 0};
    private float[] mTouchPoint2 = {0, 0};
    private ExtScaleGestureDetector mScaleGestureDetector;
    /**
     * Set when a second finger arrives or a pinch ends, so the finger that remains does not drag.
     * The next down or up clears it.
     */
    private boolean mStopMoving;
    private OnTransformListener mOnTransformListener;
    /**
     * These flags let subclasses switch off two-finger scaling or rotating while keeping the
     * one-finger drag.
     */
    protected boolean mMultitouchScaling = true;
    protected boolean mMultitouchRotating = true;

    /**
     * Every callback has an empty body, so a listener overrides only the ones it needs.
     */
    public static abstract class OnTransformListener {

        public void onTranslate(float[] centre) {

        }

        public void onStart() {

        }

        public void onFinish(PictureMove move) {

        }

        public void onRotate(float angle) {

        }

        public void onScale(float scale) {

        }

        public void onProgress(PictureMove move) {

        }
    }

    public PictureMoverView(Context context) {
        super(context);
        mScaleGestureDetector = new ExtScaleGestureDetector(getContext(), new SceneScaleGestureListener());
    }

    public PictureMoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleGestureDetector = new ExtScaleGestureDetector(getContext(), new SceneScaleGestureListener());
    }

    /**
     * Returns, in radians between -pi and pi, the direction from the first point to the second.
     */
    public static double getAngle(float x1, float y1, float x2, float y2) {
        double angle = Math.atan2((double) (y2 - y1), (double) (x2 - x1));
        return angle;
    }

    /**
     * Adds rotation tracking to scale detection. mCurrAngle is the finger angle, in degrees, that
     * was last applied. GRID_STEP is both the least turn that counts and the snap step.
     */
    private class ExtScaleGestureDetector extends ScaleGestureDetector {
        float mCurrAngle = 0;
        float GRID_STEP = 6;

        public ExtScaleGestureDetector(Context context, OnScaleGestureListener listener) {
            super(context, listener);
        }

        /**
         * Snaps rotate to a multiple of GRID_STEP. For 14, the remainder 2 is under 3, so the
         * correction becomes -14 % 6 = -2, giving 12. For 16, the remainder 4 gives 6 - 4 = 2,
         * giving 18.
         */
        public void onEndRotate() {
            float correction = mMove.rotate % GRID_STEP;
            if (correction < GRID_STEP / 2) {
                correction = -mMove.rotate;
            } else {
                correction = GRID_STEP - correction;
            }
            correction = correction % GRID_STEP;
            mMove.rotate += correction;

            updateMatrix(true);
            invalidate();
            if (mOnTransformListener != null) {
                mOnTransformListener.onRotate(mMove.rotate);
            }
        }

        /**
         * Turns smaller than GRID_STEP since the last applied angle are skipped, so the picture
         * turns in jumps. With mCurrAngle at 30, an angle of 34 is ignored, while 37 adds 7 and
         * becomes the new reference. The inverse matrix is not rebuilt mid-gesture.
         */
        void onRotate(float angle) {
            if (!mMultitouchRotating) return;

            if (Math.abs(angle - mCurrAngle) < GRID_STEP) {
                return;
            }
            mMove.rotate += (angle - mCurrAngle);
            mMove.rotate = normalizeAngleDegrees(mMove.rotate);
            mCurrAngle = angle;
            updateMatrix(false);
            invalidate();

            if (mOnTransformListener != null) {
                mOnTransformListener.onProgress(mMove);
            }

        }

        public void onStartRotate(float angle) {
            mCurrAngle = angle;
        }
    }

    protected class SceneScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        float[] mPinchCenter;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (mNoScaling) {
                return true;
            }

            // The square root damps the pinch: a detector factor of 1.21 scales by only 1.1.
            float scale = (float) Math.sqrt(detector.getScaleFactor());
            // A step goes ahead when the scale lies in (MIN_SCALE, MAX_SCALE], or when it lies
            // outside but the step points back toward that range. Any other step is dropped.
            boolean allowedScale = (mMove.scale <= MAX_SCALE) && (mMove.scale > MIN_SCALE);
            boolean noLessScalingAllowed = (mMove.scale <= MIN_SCALE) && (scale > 1);
            boolean noMoreScalingAllowed = (mMove.scale >= MAX_SCALE) && (scale < 1);
            if (!allowedScale && !noLessScalingAllowed && !noMoreScalingAllowed) {
                return true;
            }
            if (!mMultitouchScaling) return true;

            // The focus point is fixed when the pinch begins and is not re-read on each step.
            if (mPinchCenter == null) {
                mPinchCenter = new float[]{detector.getFocusX(), detector.getFocusY()};
            }

            float[] preScaleCenter = {mPinchCenter[0], mPinchCenter[1]};
            Matrix reverseMatrix = new Matrix();
            mOpMatrix.invert(reverseMatrix); // TODO переводится точка с прошлой итерации. если добавить вращение, оно неправильно будет работать
            reverseMatrix.mapPoints(preScaleCenter);

            // Only mMatrix is rebuilt here; the inverse waits until onScaleEnd.
            mMove.scale *= scale;
            updateMatrix(false);
            invalidate();

            if (mOnTransformListener != null) {
                mOnTransformListener.onProgress(mMove);
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mPinchCenter = new float[]{detector.getFocusX(), detector.getFocusY()};
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Stops the leftover finger from dragging, and rebuilds the inverse now that scaling
            // is over.
            mStopMoving = true;
            mPinchCenter = null;
            updateMatrix(true);
            if (mOnTransformListener != null) {
                mOnTransformListener.onScale(mMove.scale);
            }
        }
    }

    public void setOnTransformListener(
            OnTransformListener transformListener) {
        mOnTransformListener = transformListener;
    }


    protected void init() {
        mCenterX = ScrProps.screenWidth / 2;
        mCenterY = ScrProps.screenHeight / 2;
    }

    /**
     * Maps a view point in place into picture coordinates, using the inverse from the last full
     * update.
     */
    protected void inverseTransform(float[] dst) {
        mInvertMatrix.mapPoints(dst);
    }

    /**
     * Wraps the angle once into [-180, 180]: 190 gives -170 and -200 gives 160. Values beyond ±540
     * still end up outside the range.
     */
    public float normalizeAngleDegrees(float angle) {
        if (angle > 180) {
            return angle - 360;
        } else if (angle < -180) {
            return angle + 360;
        }
        return angle;
    }

    /**
     * Maps both pointers into picture space and turns pointer down, move and pointer up into the
     * start, step and end of a rotation. The scale detector then sees the same event. An
     * IllegalArgumentException from reading the pointers ends handling of that event.
     */
    private void processMultitouch(MotionEvent event) {
        try {
            mTouchPoint1[0] = event.getX(0);
            mTouchPoint1[1] = event.getY(0);

            mTouchPoint2[0] = event.getX(1);
            mTouchPoint2[1] = event.getY(1);

            inverseTransform(mTouchPoint1);
            inverseTransform(mTouchPoint2);

            // Masking removes the pointer-index bits, so POINTER_DOWN and POINTER_UP match
            // whichever finger caused them.
            int maskedAction = event.getAction() & MotionEvent.ACTION_MASK;
            boolean pointerUp =
                    maskedAction == MotionEvent.ACTION_POINTER_UP;
            boolean pointerDown =
                    maskedAction == MotionEvent.ACTION_POINTER_DOWN;

            if (pointerDown) {
                double angle = getAngle(mTouchPoint1[0], mTouchPoint1[1],
                        mTouchPoint2[0], mTouchPoint2[1]);
                mScaleGestureDetector.onStartRotate((float) Math.toDegrees(angle));
            } else if (!pointerUp) {
                double angle = getAngle(mTouchPoint1[0], mTouchPoint1[1],
                        mTouchPoint2[0], mTouchPoint2[1]);

                mScaleGestureDetector.onRotate((float) Math.toDegrees(angle));
            } else {
                mScaleGestureDetector.onEndRotate();
            }

            mScaleGestureDetector.onTouchEvent(event);
        } catch (IllegalArgumentException e) {

        }
    }

    public PictureMove mMove = new PictureMove();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            return true;
        }

        // Exactly two pointers take the rotate and scale path. Three or more are swallowed without
        // any change.
        if (event.getPointerCount() == 2) {
            mStopMoving = true;
            processMultitouch(event);
            return true;
        }

        if (event.getPointerCount() > 2) {
            return true;
        }

        float[] touch = {event.getX(), event.getY()};

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStopMoving = false;
                mLastDownX = touch[0];
                mLastDownY = touch[1];
                if (mOnTransformListener != null) {
                    mOnTransformListener.onStart();
                }
                break;
            case MotionEvent.ACTION_UP:
                mStopMoving = false;
                mLastDownX = -1;
                mLastDownY = -1;
                if (mOnTransformListener != null) {
                    mOnTransformListener.onFinish(mMove);
                }
                break;
            // The delta is measured from the previous event, not from the down point, because
            // mLastDownX and mLastDownY are updated after each step.
            case MotionEvent.ACTION_MOVE:
                if (mStopMoving) {
                    return true;
                }

                float dx = touch[0] - mLastDownX;
                float dy = touch[1] - mLastDownY;
                dx /= mDefaultMultiplier;
                dy /= mDefaultMultiplier;

                move(dx, dy);

                if (mOnTransformListener != null) {
                    mOnTransformListener.onProgress(mMove);
                }

                mLastDownX = touch[0];
                mLastDownY = touch[1];
                break;
        }

        invalidate();
        return true;
    }

    /**
     * Move the picture as a result of user actions
     */
    public void move(float dx, float dy) {
        mMove.translate[0] += dx;
        mMove.translate[1] += dy;

        updateMatrix(true);
        invalidate();
    }

    public void rotate(float angle) {
        mMove.rotate = angle;
        updateMatrix(true);
        invalidate();
    }

    public void scale(float scale) {
        mMove.scale = scale;
        updateMatrix(true);
        invalidate();
    }

    /**
     * Hook called at the end of every updateMatrix. It is empty here and subclasses override it.
     */
    public void commit() {

    }

    /**
     * Brings the picture back to the identity move.
     */
    public void reset() {
        mMove.reset();
        updateMatrix(true);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mImage != null) {
            canvas.setDrawFilter(mPaintFilter);
            canvas.drawBitmap(mImage, mMatrix, null);
        }
    }

    /**
     * Replaces the current move with npm through PictureMove.set, then rebuilds both matrices.
     */
    public void updateMatrix(PictureMove npm) {
        mMove.set(npm);
        updateMatrix(true);
    }

    /**
     * Gestures pass false to skip the inversion, so touch mapping keeps using the inverse from the
     * last full update until the gesture ends.
     */
    public void updateMatrix(boolean calculateInverseMatrix) {
        mMove.toMatrix(mMatrix);

        if (calculateInverseMatrix) {
            mMatrix.invert(mInvertMatrix);
        }
        commit();
    }
}
