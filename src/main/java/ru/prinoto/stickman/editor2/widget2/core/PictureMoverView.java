/*
 * Draws one bitmap through a transformation matrix that is built from the PictureMove held in
 * mMove, and lets the user pan it with one finger and pinch or twist it with two. Each change
 * edits mMove, rebuilds mMatrix through updateMatrix and invalidates the view. The inverse matrix
 * is refreshed at gesture ends, while scale and rotate steps during a gesture skip that refresh. A
 * two-finger gesture goes through processMultitouch to an extended ScaleGestureDetector that adds
 * rotation, and every stage is reported to an optional OnTransformListener.
 */
package ru.prinoto.stickman.editor2.widget2.core;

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

    protected Bitmap mImage;
    protected Matrix mMatrix = new Matrix();

    /**
     * Обратная матрица
     */
    protected Matrix mInvertMatrix = new Matrix();

    /**
     * Inverted in onScale to map the pinch focus.
     */
    Matrix mOpMatrix = new Matrix();

    protected PaintFlagsDrawFilter mPaintFilter = new PaintFlagsDrawFilter(0,Paint.FILTER_BITMAP_FLAG);
    /** используется для расчета смещений при перемещении */
    protected float mLastDownX = -1;
    protected float mLastDownY = -1;

    /**
     * onTouchEvent divides screen drag deltas by this before applying them.
     */
    public float mDefaultMultiplier = 1f;
    protected float mCenterX;
    protected float mCenterY;

    public float mConstantXOffset;
    public float mConstantYOffset;
    private OnTransformListener mOnTransformListener;

    protected static final float MIN_SCALE = 0.2f;
    protected static final float MAX_SCALE = 2.2f;

    /**
     * When true, onScale ignores pinch scaling entirely.
     */
    public boolean mNoScaling = false;

    private float[] mTouchPoint1 = new float[]{0,0}; // tmp storage for multitouch calculations
    private float[] mTouchPoint2 = new float[]{0,0};

    protected boolean mMultitouchScaling = true;
    protected boolean mMultitouchRotating = true;

    private boolean mStopMoving; // used in multitouch case to avoid moving after multitouch finished

    public PictureMoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PictureMoverView(Context context) {
        super(context);
    }

    /**
     * Sets the center to half of the screen size from ScrProps.
     */
    protected void init() {
        mCenterX = ScrProps.screenWidth/2;
        mCenterY = ScrProps.screenHeight/2;
    }

    /**
     * Runs at the end of every updateMatrix call and does nothing here.
     */
    public void commit() {

    }

    /**
     * A freshly constructed PictureMove is copied into mMove, so the matrix returns to that move's
     * defaults.
     */
    public void reset() {
        updateMatrix(new PictureMove());
    }

    public void setOnTransformListener(OnTransformListener onTransformListener) {
        mOnTransformListener = onTransformListener;
    }

    /**
     * Трансформировать координаты из системы View в систему холста.
     *
     * @param coords
     *            - массив пар координат (x,y), которые следует обработать
     */
    protected void inverseTransform(float[] coords) {
        mInvertMatrix.mapPoints(coords);
    }

    public void move(float dx, float dy) {
        mMove.translate[0] += dx;
        mMove.translate[1] += dy;
        updateMatrix(true);
        invalidate();
    }

    /**
     * Sets an absolute scale and rotation angle rather than adding to the current ones.
     */
    public void scale(float factor) {
        mMove.scale = factor;

        updateMatrix(true);
        invalidate();
    }

    public void rotate(float angle) {
        mMove.rotate = angle;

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

    public PictureMove mMove = new PictureMove();

    /**
     * Copies the given move into the held mMove instead of keeping a reference to it.
     */
    public void updateMatrix(PictureMove move) {
        mMove.set(move);
        updateMatrix(true);
    }

    /**
     * Passing false leaves mInvertMatrix as it was, so touch points are mapped through the same
     * inverse during a whole gesture; onScaleEnd and onEndRotate pass true.
     */
    public void updateMatrix(boolean updateInvert) {
        mMove.toMatrix(mMatrix);

        if (updateInvert) {
            mMatrix.invert(mInvertMatrix);
        }

        commit();
    }

    /**
     * Both pointers are mapped into canvas space and the angle of the line between them drives
     * rotation. POINTER_DOWN records the starting angle, POINTER_UP snaps the result, and any
     * other action applies the change. The event then goes to the detector for pinch scaling.
     */
    private void processMultitouch(MotionEvent ev) {
        // if this is multi-touch, then both will be used for calculations
        try {
            mTouchPoint1[0] = ev.getX(0);
            mTouchPoint1[1] = ev.getY(0);
            mTouchPoint2[0] = ev.getX(1);
            mTouchPoint2[1] = ev.getY(1);

            // convert to world coordinates
            mInvertMatrix.mapPoints(mTouchPoint1);
            mInvertMatrix.mapPoints(mTouchPoint2);

            final int action = ev.getAction();
            final boolean end =
                    (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
            final boolean start =
                    (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN;

            if (start) {
                double atan = getAngle(mTouchPoint1[0], mTouchPoint1[1], mTouchPoint2[0], mTouchPoint2[1]);
                mScaleGestureDetector.onStartRotate((float) Math.toDegrees(atan));
            } else if (!end) {
                double atan = getAngle(mTouchPoint1[0], mTouchPoint1[1], mTouchPoint2[0], mTouchPoint2[1]);
                mScaleGestureDetector.onRotate((float) Math.toDegrees(atan));
            } else {
                mScaleGestureDetector.onEndRotate();
            }

            mScaleGestureDetector.onTouchEvent(ev);

        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Built during field initialization, which runs after the ImageView constructor, so
     * getContext() is already set.
     */
    private ExtScaleGestureDetector mScaleGestureDetector = new ExtScaleGestureDetector(getContext(),
            new SceneScaleGestureListener());

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Once a second finger appears, mStopMoving blocks panning for the rest of the touch, so
        // the finger that remains does not drag the image until the next ACTION_DOWN.
        if (event.getPointerCount() == 2) {
            mStopMoving = true;
            processMultitouch(event);
            return true;
        }

        // Three or more pointers are consumed without any change.
        if (event.getPointerCount() > 2) {
            return true;
        }

        float currentPoint[] = new float[] { event.getX(), event.getY() };

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (mStopMoving) {
                    return true;
                }
                float deltaX = currentPoint[0];
                float deltaY = currentPoint[1];
                deltaX -= mLastDownX;
                deltaY -= mLastDownY;
                // Example: a 30 px drag with mDefaultMultiplier 1.5 adds 20 to the translation.
                this.move(deltaX/mDefaultMultiplier, deltaY/mDefaultMultiplier);
                if (mOnTransformListener != null) {
                    mOnTransformListener.onProgress(mMove);
                }

                mLastDownX = currentPoint[0];
                mLastDownY = currentPoint[1];

                break;
            case MotionEvent.ACTION_DOWN:
                mStopMoving = false;
                mLastDownX = currentPoint[0];
                mLastDownY = currentPoint[1];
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
        }

        this.invalidate();
        return true;
    }

    protected class SceneScaleGestureListener implements
            ScaleGestureDetector.OnScaleGestureListener {

        float[] mPinchCenter;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (mNoScaling) {
                return true;
            }

            {
                // The square root softens pinch speed: a detector factor of 1.21 scales the image
                // by 1.1.
                float koeff = (float) Math.sqrt(detector.getScaleFactor());

                // ограничение по масштабированию
                boolean b1 = mMove.scale <= MAX_SCALE && mMove.scale > MIN_SCALE;
                boolean b2 = mMove.scale <= MIN_SCALE && koeff > 1;
                boolean b3 = mMove.scale >= MAX_SCALE && koeff < 1;

                if ((b1 || b2 || b3) && mMultitouchScaling) {
                    if (mPinchCenter == null) {
                        mPinchCenter = new float[] { detector.getFocusX(),
                                detector.getFocusY() };
                    }
                    float[] pinchCenter = new float[] { mPinchCenter[0],
                            mPinchCenter[1] };

                    Matrix doubleInvert = new Matrix();
                    mOpMatrix.invert(doubleInvert);
                    doubleInvert.mapPoints(pinchCenter);

                    // The step multiplies the scale held in mMove.
                    mMove.scale *= koeff;
                    updateMatrix(false);
                    PictureMoverView.this.invalidate();
                    if (mOnTransformListener != null) {
                        mOnTransformListener.onProgress(mMove);
                    }

                }
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mPinchCenter = new float[] { detector.getFocusX(),
                    detector.getFocusY() };

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Stops the finger that remains from panning once the pinch ends.
            mStopMoving = true;
            mPinchCenter = null;
            updateMatrix(true);

            if (mOnTransformListener != null) {
                mOnTransformListener.onScale(mMove.scale);
            }
        }
    }

    private class ExtScaleGestureDetector extends ScaleGestureDetector {

        float mCurrAngle = 0f;
        /**
         * Rotation granularity in degrees, used both for the dead zone in onRotate and for
         * snapping in onEndRotate.
         */
        float GRID_STEP = 1;

        public ExtScaleGestureDetector(Context context,
                                       OnScaleGestureListener scListener) {
            super(context, scListener);
        }

        /**
         * Snaps the angle to a whole GRID_STEP. For 30.3, module is 0.3 and toAdd is -30.3, which
         * %= reduces to -0.3, giving 30.0; for 30.7, toAdd is 0.3, giving 31.0.
         */
        public void onEndRotate() {

            float module = mMove.rotate % GRID_STEP;
            float toAdd;
            if (module < GRID_STEP/2.0f) {
                toAdd = -(mMove.rotate);
            } else {
                toAdd = GRID_STEP - module;
            }
            toAdd %= GRID_STEP;
            mMove.rotate += toAdd;
            updateMatrix(true);
            PictureMoverView.this.invalidate();
            if (mOnTransformListener != null) {
                mOnTransformListener.onRotate(mMove.rotate);
            }

        }

        /**
         * Вызывается при повороте на определенную величину относительно прошлого
         * значения.
         */
        void onRotate(float viewAngleDeg) {
            if (!mMultitouchRotating) {
                return;
            }

            // слишком маленький угол?
            if (Math.abs(viewAngleDeg - mCurrAngle) < GRID_STEP) {
                return;
            }

            // The change is added to the current rotation and folded back into [-180, 180], so 185
            // becomes -175.
            mMove.rotate += viewAngleDeg - mCurrAngle;
            mMove.rotate = normalizeAngleDegrees(mMove.rotate);
            mCurrAngle = viewAngleDeg;

            updateMatrix(false);
            PictureMoverView.this.invalidate();

            if (mOnTransformListener != null) {
                mOnTransformListener.onProgress(mMove);
            }

        }

        /**
         * Sets the reference angle so the first onRotate measures from where the fingers started.
         */
        public void onStartRotate(float viewAngleDeg) {
            mCurrAngle = viewAngleDeg;
        }

    }

    /**
     * The result is in radians; processMultitouch converts it to degrees before use.
     */
    public static double getAngle(float x1, float y1, float x2, float y2) {
        double rad = Math.atan2(y2 - y1, x2 - x1);
        return rad;
    }

    /**
     * Applies a single wrap of 360, which is enough for the one-step changes made in onRotate.
     */
    public float normalizeAngleDegrees(float angle) {
        if (angle > 180) {
            return angle - 360;
        } else if (angle < -180) {
            return angle + 360;
        } else {
            return angle;
        }
    }

    /**
     * Every callback has an empty default, so a listener overrides only those it needs. onStart
     * fires on touch down, onProgress on each pan, scale or rotate step, onFinish on touch up,
     * onScale after a pinch and onRotate after snapping.
     */
    public static abstract class OnTransformListener {
        public void onStart() {};
        public void onProgress(PictureMove ref) {};
        public void onFinish(PictureMove ref) {};
        public void onScale(float scale) {};
        public void onRotate(float degrees) {};
        public void onTranslate(float xy[]) {};
    }

}
