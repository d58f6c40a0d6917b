package ru.prinoto.stickman.editor2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import javax.annotation.Nullable;

import ru.prinoto.stickman.editor2.tools.BaseTool;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.vector.CommandsManager;

/**
 * Shows the commands of CommandsManager and passes one-finger touches, mapped into canvas
 * coordinates, to the current tool. With mMovingCanvas two fingers pan and zoom the canvas.
 */
public class DrawingSurface extends View {

    public interface OnTouch {
        /**
         * Called after the current tool handled the finger lifting.
         */
        void onUp();
    }

    private static final float MIN_SCALE = 0.3f;
    private static final float MAX_SCALE = 8f;

    /**
     * Two fingers pan and zoom the canvas.
     */
    public boolean mMovingCanvas = true;

    /**
     * Touches with more than one finger are ignored.
     */
    public boolean mNoMultitouch = false;

    /**
     * A checkered backdrop is drawn below the commands, so transparent parts show.
     */
    public boolean mDrawBackground = true;

    /**
     * Extra transform applied after the view matrix, may be null.
     */
    @Nullable
    public Matrix mAdditMat;

    @Nullable
    public OnTouch mOnTouchListener;

    private final Matrix mMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final Matrix mInverse = new Matrix();
    private final float[] mPoint = new float[2];

    private final Paint mCheckerPaint = new Paint();
    private static final int CHECKER = 24;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    private float mLastMidX;
    private float mLastMidY;
    private boolean mMultitouch;
    private boolean mToolDown;

    public DrawingSurface(Context context) {
        super(context);
        init(context);
    }

    public DrawingSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mCheckerPaint.setColor(Color.LTGRAY);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float current = currentScale();
                float factor = detector.getScaleFactor();
                float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, current * factor));
                factor = target / current;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                CommandsManager.sInstance.setScaleFactor(target);
                invalidate();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                ToolsManager.getCurrentTool().onDoubleTap(toCanvas(e.getX(), e.getY()));
                invalidate();
                return true;
            }
        });
    }

    private float currentScale() {
        float[] v = new float[9];
        mMatrix.getValues(v);
        return (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
    }

    private void updateDrawMatrix() {
        mDrawMatrix.set(mMatrix);
        if (mAdditMat != null) {
            mDrawMatrix.preConcat(mAdditMat);
        }
        mDrawMatrix.invert(mInverse);
    }

    private PointF toCanvas(float x, float y) {
        updateDrawMatrix();
        mPoint[0] = x;
        mPoint[1] = y;
        mInverse.mapPoints(mPoint);
        return new PointF(mPoint[0], mPoint[1]);
    }

    /**
     * Moves the canvas by dx, dy screen pixels.
     */
    public void shift(float dx, float dy) {
        mMatrix.postTranslate(dx, dy);
        invalidate();
    }

    public void resetView() {
        mMatrix.reset();
        CommandsManager.sInstance.setScaleFactor(1f);
        invalidate();
    }

    private void drawChecker(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        int w = getWidth();
        int h = getHeight();
        for (int y = 0; y < h; y += CHECKER) {
            for (int x = (y / CHECKER) % 2 == 0 ? 0 : CHECKER; x < w; x += CHECKER * 2) {
                canvas.drawRect(x, y, x + CHECKER, y + CHECKER, mCheckerPaint);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDrawBackground) {
            drawChecker(canvas);
        }
        if (CommandsManager.sInstance.mCommandDrawer.mPrimaryBitmap == null) {
            return;
        }
        updateDrawMatrix();
        int save = canvas.save();
        canvas.concat(mDrawMatrix);
        CommandsManager.sInstance.draw(canvas);
        canvas.restoreToCount(save);
    }

    private void finishToolGesture(PointF p) {
        if (!mToolDown) {
            return;
        }
        mToolDown = false;
        ToolsManager.getCurrentTool().handleUp(p);
        if (mOnTouchListener != null) {
            mOnTouchListener.onUp();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointers = event.getPointerCount();

        if (pointers > 1) {
            if (mNoMultitouch) {
                return true;
            }
            // a second finger ends the tool's gesture where the first finger is
            finishToolGesture(toCanvas(event.getX(0), event.getY(0)));
            if (!mMovingCanvas) {
                return true;
            }
            mScaleDetector.onTouchEvent(event);
            float midX = (event.getX(0) + event.getX(1)) / 2;
            float midY = (event.getY(0) + event.getY(1)) / 2;
            if (!mMultitouch || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                mMultitouch = true;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                mMatrix.postTranslate(midX - mLastMidX, midY - mLastMidY);
                invalidate();
            }
            mLastMidX = midX;
            mLastMidY = midY;
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                mMultitouch = false;
            }
            return true;
        }

        if (mMultitouch) {
            // the last finger of a pan/zoom gesture does not draw
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                mMultitouch = false;
            }
            return true;
        }

        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }

        PointF p = toCanvas(event.getX(), event.getY());
        BaseTool tool = ToolsManager.getCurrentTool();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mToolDown = true;
                tool.handleDown(p);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mToolDown) {
                    tool.handleMove(p);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                finishToolGesture(p);
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }
}
