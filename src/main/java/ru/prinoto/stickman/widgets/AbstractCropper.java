/*
 * Draws one bitmap through a matrix built from an offset, a scale and a rotation, and lets the
 * user drag it with one finger and pinch or twist it with two. Each touch is first mapped back
 * through the inverse matrix, so drags and angles are measured in image coordinates. Two-finger
 * events feed both the twist tracking in the inner detector and the stock pinch detection, which
 * change mScale and mRotate and rebuild the matrix. The inverse is refreshed by move, scale,
 * rotate, setImageBitmap and at gesture end, but not on each pinch or twist step.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.ScrProps;

public abstract class AbstractCropper extends View {

  public interface OnTransformListener {
    void onScale(float scale);
    void onRotate(float degrees);
  }

  /**
   * These bounds are checked before each pinch step rather than clamped, so one step can carry
   * mScale past them; after that, only steps back toward the range are applied.
   */
  protected static final float MAX_SCALE = 2.2f;
  protected static final float MIN_SCALE = 0.2f;

  protected Matrix mMatrix = new Matrix();
  /**
   * Maps screen points back to image coordinates, and is kept in step with mMatrix only by
   * updateMatrix(true).
   */
  protected Matrix mInvertMatrix = new Matrix();
  protected PaintFlagsDrawFilter mPaintFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
  protected Bitmap mImage;
  protected Paint mImagePaint = new Paint();
  /**
   * Grab point of the current drag in image coordinates, or -1 after the finger lifts.
   */
  protected float mLastDownX = -1;
  protected float mLastDownY = -1;
  /**
   * Reused buffers for the two pointers, overwritten on every two-finger event.
   */
  private float[] mTouchPoint1 = new float[]{0,0};
  private float[] mTouchPoint2 = new float[]{0,0};

  private OnTransformListener mOnTransformListener;

  /**
   * mRotate is in degrees, and mCenterX/mCenterY is the pivot for both scale and rotation.
   */
  protected float mScale = 1f;
  protected float mRotate = 0;
  protected float mXOffset;
  protected float mYOffset;
  protected float mCenterX;
  protected float mCenterY;

  protected boolean mMultitouchScaling = true;
  protected boolean mMultitouchRotating = true;

  /**
   * Set when a pinch ends, so the finger left on screen doesn't drag the image from a stale grab
   * point. Cleared on ACTION_DOWN and ACTION_UP.
   */
  private boolean mStopMoving;
  // basic scaling gesture detector
  private ExtScaleGestureDetector mScaleGestureDetector;

  public AbstractCropper(Context context, AttributeSet attrs) {
    super(context, attrs);
    mScaleGestureDetector = new ExtScaleGestureDetector(getContext(), new SceneScaleGestureListener());
  }


  protected abstract Bitmap crop();

  protected void init() {
    mCenterX = ScrProps.screenWidth / 2;
    mCenterY = ScrProps.screenHeight / 2;
  }


  /**
   * Returns atan2 of the vector from point 1 to point 2, in radians; with y pointing down, (0,0)
   * to (0,1) gives PI/2.
   */
  public static double getAngle(float x1, float y1, float x2, float y2) {
    double rad = Math.atan2(y2 - y1, x2 - x1);
    return rad;
  }

  protected void inverseTransform(float[] p) {
    mInvertMatrix.mapPoints(p);
  }

  /**
   * The offset is applied before scaling, so dx and dy are in image units: at scale 2, a 10 px
   * finger move becomes 5 units here and again 10 px on screen.
   */
  public void move(float dx, float dy) {
    mXOffset += dx;
    mYOffset += dy;
    updateMatrix(true);
    invalidate();
  }

  /**
   *
   * @param angle
   * @return angle in radians in range [-PI; +PI)
   */
  public double normalizeAngle(double angle) {
    // Shifts by a single turn, so the input must lie within one turn of the range; for example, 4
    // becomes 4 - 2PI, about -2.28.
    if (angle >= Math.PI) {
      return angle - 2 * Math.PI;
    } else if (angle < -Math.PI){
      return angle + 2 * Math.PI;
    } else {
      // NaN fails every comparison and lands here, where checkState throws IllegalStateException.
      Preconditions.checkState(angle >= -Math.PI && angle < Math.PI);
      return angle;
    }
  }

  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (mImage == null) {
      return;
    }

    // Bitmap filtering smooths the image while it is scaled or rotated.
    canvas.setDrawFilter(mPaintFilter);
    canvas.drawBitmap(mImage, mMatrix, mImagePaint);
  }

  public boolean onTouchEvent(MotionEvent event) {
    // Exactly two pointers go to pinch and twist handling, three or more are consumed and ignored,
    // and a single pointer drags.
    if (event.getPointerCount() == 2) {
      processMultitouch(event);
    } else if (event.getPointerCount() > 2) {
      // ugly fix
      return true;
    } else {
      // some manipulations...
      float[] p = new float[]{event.getX(), event.getY()};
      inverseTransform(p);

      // move by touch
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // A new gesture clears the block that a finished pinch set.
          mStopMoving = false;
          mLastDownX = p[0];
          mLastDownY = p[1];
          break;
        case MotionEvent.ACTION_MOVE:
          // After a pinch ends, the remaining finger is ignored until the next down.
          if (mStopMoving) {
            return true;
          }
          // The grab point is not updated, because the image follows the finger and the image
          // point under it stays at mLastDownX/Y; dx and dy are only the new slip.
          float dx = p[0] - mLastDownX;
          float dy = p[1] - mLastDownY;
          move(dx, dy);
          break;

        case MotionEvent.ACTION_UP:
          mStopMoving = false;
          mLastDownX = -1;
          mLastDownY = -1;
          break;

      }
      invalidate();
    }

    // Returning true keeps the rest of the gesture's events coming to this view.
    return true;
  }

  private void processMultitouch(MotionEvent event) {
    // getX(1) throws IllegalArgumentException for an invalid pointer index, and the catch below
    // drops the whole event.
    try {
    mTouchPoint1[0] = event.getX(0);
    mTouchPoint1[1] = event.getY(0);
    mTouchPoint2[0] = event.getX(1);
    mTouchPoint2[1] = event.getY(1);

    // The inverse is not refreshed during a twist, because onRotate calls updateMatrix(false).
    // Both pointers therefore stay in the frame fixed at the start of the gesture, and the angle
    // change equals the fingers' rotation.
    mInvertMatrix.mapPoints(mTouchPoint1);
    mInvertMatrix.mapPoints(mTouchPoint2);

    // handle multitouch
    final int action = event.getAction();
    // Masking strips the pointer index bits from the action.
    boolean pointerDown = (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN;
    boolean pointerUp = (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;

    // When the second finger goes down, the baseline angle is recorded; moves add the change since
    // that baseline; when a finger lifts, the result is committed.
    if (pointerDown) {
      // store current angle between touch1 and touch2
      double rad = getAngle(mTouchPoint1[0], mTouchPoint1[1],
                              mTouchPoint2[0], mTouchPoint2[1]);
      mScaleGestureDetector.onStartRotate((float) Math.toDegrees(rad));
    } else if (!pointerUp) {
      // rotate by the change of the angle between touch1 and touch2
      double angle = getAngle(mTouchPoint1[0], mTouchPoint1[1],
                                   mTouchPoint2[0], mTouchPoint2[1]);
      mScaleGestureDetector.onRotate((float) Math.toDegrees(angle));
    } else {
      mScaleGestureDetector.onEndRotate();
    }

    // The stock detector receives every two-pointer event and drives SceneScaleGestureListener.
    mScaleGestureDetector.onTouchEvent(event);
    } catch (IllegalArgumentException iaE) {
      // invalid pointer index, the event is ignored
    }
  }

  /**
   * Sets an absolute angle in degrees and replaces any twist already applied.
   */
  public void rotate(float angle) {
    mRotate = angle;
    updateMatrix(true);
    invalidate();
  }

  public void scale(float scale) {
    mScale = scale;
    updateMatrix(true);
    invalidate();
  }

  public void setImageBitmap(Bitmap bitmap) {
    mImage = bitmap;
    
    // Centers the bitmap on the screen; for example, a 1080-wide screen and an 800-wide bitmap
    // give an offset of 140. The bitmap must not be null.
    mYOffset = (ScrProps.screenHeight - mImage.getHeight() ) / 2;
    mXOffset = (ScrProps.screenWidth - mImage.getWidth() ) / 2;

      // The matrix holds only this translation until the next updateMatrix folds in the current
      // mScale and mRotate.
      mMatrix.setTranslate(mXOffset, mYOffset);
    mMatrix.invert(mInvertMatrix);
    invalidate();
  }

  public void setOnTransformListener(OnTransformListener mOnTransformListener) {
    this.mOnTransformListener = mOnTransformListener;
  }

  /**
   * A point p lands at rotate(scale(p + offset)), with both scale and rotation about the pivot.
   * Passing false leaves the inverse frozen for an ongoing gesture.
   */
  protected void updateMatrix(boolean reset) {
    mMatrix.reset();
    mMatrix.setTranslate(mXOffset, mYOffset);
    mMatrix.postScale(mScale, mScale, mCenterX, mCenterY);
    mMatrix.postRotate(mRotate, mCenterX, mCenterY);
    if (reset) {
      mMatrix.invert(mInvertMatrix);
    }
  }

  private class ExtScaleGestureDetector extends ScaleGestureDetector {

    /**
     * Pointer angle in degrees seen on the previous twist step.
     */
    float mCurrAngle = 0;

    public ExtScaleGestureDetector(Context context, ScaleGestureDetector.OnScaleGestureListener listener) {
      super(context, listener);
    }

    public void onEndRotate() {
      updateMatrix(true);
      if (mOnTransformListener != null) {
        mOnTransformListener.onRotate(mRotate);
      }
    }

    /**
     *
     * @param angleDeg in degrees
     */
    void onRotate(float angleDeg) {
      if (!mMultitouchRotating) {
        return;
      }
      // Adds only the change since the previous step; a baseline of 30 and a reading of 45 add 15
      // degrees.
      mRotate += angleDeg - mCurrAngle;
      mCurrAngle = angleDeg;

      updateMatrix(false);
      invalidate();
    }

    /**
     *
     * @param angleDeg in degrees
     */
    public void onStartRotate(float angleDeg) {
      mCurrAngle = angleDeg;
    }
  }

  protected class SceneScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

    float[] mPinchCenter;

    public boolean onScale(ScaleGestureDetector detector) {
      // The square root damps the pinch, so a detector factor of 1.21 scales by 1.1.
      float scale = (float) Math.sqrt(detector.getScaleFactor());

      // it's ok to scale
      boolean scalingAllowed = mScale <= MAX_SCALE && mScale > MIN_SCALE;

      // too small, it's ok to scale up
      boolean scalingUpTooSmall = mScale <= MIN_SCALE && scale > 1;

      // too big, it's ok to scale down
      boolean scalingDownTooBig = mScale >= MAX_SCALE && scale < 1;

      if ( (scalingAllowed || scalingUpTooSmall || scalingDownTooBig) && mMultitouchScaling) {
        if (mPinchCenter == null) {
          mPinchCenter = new float[]{detector.getFocusX(), detector.getFocusY()};
        }
        mScale *= scale;

        updateMatrix(false);
        invalidate();
      }
      return true;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
      mPinchCenter = new float[]{detector.getFocusX(), detector.getFocusY()};
      return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
      // Blocks the leftover finger from dragging, then syncs the inverse for the drags that
      // follow.
      mStopMoving = true;
      mPinchCenter = null;
      updateMatrix(true);
      if (mOnTransformListener != null) {
        mOnTransformListener.onScale(mScale);
      }
    }
  }
}
