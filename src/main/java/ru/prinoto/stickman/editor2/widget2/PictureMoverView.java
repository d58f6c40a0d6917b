/*
 * Abstract image view that moves, scales and rotates a bitmap by touch. Every gesture edits the
 * shared PictureMove. updateMatrix turns that move into mMatrix and optionally its inverse, then
 * calls the subclass's commit, and onDraw paints mImage through mMatrix. One finger drags the
 * image. Two fingers go to processMultitouch, which maps both points through the inverse matrix to
 * track rotation and feeds the scale detector for pinch zoom. More than two fingers are ignored.
 * An optional OnTransformListener hears starts, deltas and final values.
 */
package ru.prinoto.stickman.editor2.widget2;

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

@Deprecated
public abstract class PictureMoverView extends ImageView {

	/**
	 * Bounds checked in onScale; past them, a pinch may only scale back toward the range.
	 */
	protected static final float MIN_SCALE = 0.2f;
	protected static final float MAX_SCALE = 2.2f;
	
	// TODO we need this?
	private boolean mStopMoving; 
	// TODO this also - protected 
	public float mDefaultMultiplier = 1.0f;
	protected Bitmap mImage;
	private OnTransformListener mOnTransformListener;
	/** 
	 *  Pivot x
	 */
	protected float mCenterX;
	/**
	 * Pivot y 
	 */
	protected float mCenterY;
	/**
	 * How much we offset character center relative to (0, 0)
	 */
	protected float mConstantXOffset;
	/**
	 * How much we offset character center relative to (0, 0)
	 */
	protected float mConstantYOffset;

	/**
	 * -1 marks no finger down; ACTION_MOVE uses these as the previous position for the drag delta.
	 */
	protected float mLastDownX = -1f;
	protected float mLastDownY = -1f;
	/**
	 * Reused for each multitouch event and overwritten in place by inverseTransform.
	 */
	private float[] mTouchPoint1 = new float[]{0,0};
	private float[] mTouchPoint2 = new float[]{0,0};
	
	
	protected boolean mMultitouchScaling = true;
	protected boolean mMultitouchRotating = true;

	/**
	 * Rebuilt from mMove on every updateMatrix; mInvertMatrix is refreshed only when updateMatrix
	 * gets true.
	 */
	public Matrix mMatrix = new Matrix();
	protected Matrix mInvertMatrix = new Matrix();
	/**
	 * Sets the drawing filter on canvas
	 */
	protected PaintFlagsDrawFilter mPaintFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);

	public PictureMove mMove = new PictureMove();
	
	protected Paint mImagePaint = new Paint();
	/**
	 * Field initializers run after the ImageView constructor, so getContext() is already set here.
	 */
	private ExtScaleGestureDetector mScaleGestureDetector = new ExtScaleGestureDetector(getContext(), new SceneScaleGestureListener());
	

	public PictureMoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PictureMoverView(Context context) {
		super(context);
	}

	/** 
	 * Attached to actually modify character's state
	 */
	public void setOnTransformListener(OnTransformListener l) {
		mOnTransformListener = l;
	}
	
	/** 
	 * Calculate central x and y.
	 */
	protected void init() {
		// No constructor here calls init, so a subclass must call it to set the pivot to half the
		// screen size.
		mCenterX = ScrProps.screenWidth/2;
		mCenterY = ScrProps.screenHeight/2;
	}
	
	/**
	 * Applies the current movement to the drawing matrix, optionally refreshing the inverse matrix.
	 */
	public void updateMatrix(boolean updateInvert) {
		// Rotation and pinch steps pass false and refresh the inverse only at gesture end, so
		// inverseTransform keeps using the matrix from the gesture start until then.
		mMove.toMatrix(mMatrix);
		if (updateInvert) {
			mMatrix.invert(mInvertMatrix);
		}
		
		// commit runs on every matrix update, including each drag and pinch step.
		commit();
	} 
	
	public void updateMatrix(PictureMove movement) {
		mMove.set(movement);
		updateMatrix(true);
	}
	
	public void rotate(float angle) {
		mMove.rotate = angle;
		updateMatrix(true);
		invalidate();
	}
	
	public void scale(float scale) {
		if (mOnTransformListener != null) {
			// Reports old minus new scale, so going from 1.0 to 1.5 reports -0.5; the pinch
			// listener reports a ratio instead.
			mOnTransformListener.onScaleDif(mMove.scale - scale);
		}
		mMove.scale = scale;
		updateMatrix(true);
		invalidate();
	}

	public void move(float x, float y) {
		if (mOnTransformListener != null) {
			// Screen-pixel deltas are added straight to the translation.
			mOnTransformListener.onMoveDif(new float[] {x, y});
		}
		
		mMove.translate[0] += x;
		mMove.translate[1] += y; 
		updateMatrix(true);
		invalidate();
	}

	/**
	 * Make a point screen point -> in-canvas point
	 * @param point
	 */
	protected void inverseTransform(float[] point) {
		mInvertMatrix.mapPoints(point);
	}
	
	private void processMultitouch(MotionEvent event)
	{
		// An IllegalArgumentException from a pointer lookup, such as index 1 out of range, drops
		// the event with no effect.
		try
		{
			mTouchPoint1[0] = event.getX(0);
			mTouchPoint1[1] = event.getY(0);
			mTouchPoint2[0] = event.getX(1);
			mTouchPoint2[1] = event.getY(1);
		
			inverseTransform(mTouchPoint1); // not copied but linked
			inverseTransform(mTouchPoint2); // not copied but linked
			
			// Masking strips the pointer-index bits and leaves only the action code.
			int action = event.getAction() & MotionEvent.ACTION_MASK;
	        boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;
			
			if (action == MotionEvent.ACTION_POINTER_DOWN) {
				// Angle from pointer 0 to pointer 1 in canvas space, kept by the detector as the
				// baseline for later moves.
				double angleRad = getAngle(mTouchPoint1[0], mTouchPoint1[1], mTouchPoint2[0], mTouchPoint2[1]);
				mScaleGestureDetector.onStartRotate((float) Math.toDegrees(angleRad));
			}
			else if (!pointerUp) {
				double angleRad = getAngle(mTouchPoint1[0], mTouchPoint1[1], mTouchPoint2[0], mTouchPoint2[1]);
				mScaleGestureDetector.onRotate((float) Math.toDegrees(angleRad));
			}
			else {
				// Lifting one finger ends the rotation and refreshes the inverse matrix.
				mScaleGestureDetector.onEndRotate();
			}
		
			// The same event then reaches the pinch detector, so rotation and scale can change
			// together.
			mScaleGestureDetector.onTouchEvent(event);
		}
		catch (IllegalArgumentException e) {}
	}
	
	/**
	 * Returns angle of a line defined by points in radians.
	 */
	public static double getAngle(float x1, float y1, float x2, float y2) {
		// Example: (0,0) to (0,10) gives pi/2, which is 90 degrees after conversion.
		return Math.atan2(y2 - y1, x2 - x1);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Two pointers block dragging until the last finger lifts or a new DOWN arrives.
		if (event.getPointerCount() == 2) {
			mStopMoving = true;
			processMultitouch(event);
			return true;
		}
		else if (event.getPointerCount() > 2) {
			// Ignore if more than two points. 
			// You can try to scale by 3,4,5 fingers if you want.
			return true;
		}
		
		float[] point = {event.getX(), event.getY()};
		int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mStopMoving = false;
			mLastDownX = point[0];
			mLastDownY = point[1];

			if (mOnTransformListener != null) {
				mOnTransformListener.onStart();	
			}
			
			break;
		case MotionEvent.ACTION_UP:
			// Lifting the last finger re-enables the dragging that a two-finger gesture disabled.
			mStopMoving = false;
			mLastDownX = -1f;
			mLastDownY = -1f;
			if (mOnTransformListener != null) {
				mOnTransformListener.onFinish(mMove);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// After a pinch, one finger can remain down with a stale last position, so the drag
			// stays off to avoid a jump.
			if (mStopMoving) {
				return true;
			}
			// Delta from the previous event, so going from 100 to 112 moves by 12; positions are
			// updated afterwards so each move is incremental.
			float xDelta = point[0] - mLastDownX;
			float yDelta = point[1] - mLastDownY;
			move(xDelta, yDelta);
			mLastDownX = point[0];
			mLastDownY = point[1];
			break;

		}
		// Redraws after every single-pointer event, even when nothing changed.
		invalidate();
		return true;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if (mImage != null) {
			canvas.setDrawFilter(mPaintFilter);
			canvas.drawBitmap(mImage, mMatrix, mImagePaint);
		}
	}
	
	
	/**
	 * Scale detector extended with rotation tracking, which processMultitouch feeds.
	 */
	private class ExtScaleGestureDetector extends ScaleGestureDetector {

		/**
		 * Degrees of the previous two-finger event; each onRotate applies only the change since
		 * then.
		 */
		float mCurrAngle = 0;
		
		public ExtScaleGestureDetector(Context context,	OnScaleGestureListener listener) {
			super(context, listener);
		}

		public void onStartRotate(float startAngle) {
			mCurrAngle = startAngle;
		}
		
		void onRotate(float angle) {
			if (!mMultitouchRotating)
				return;
			
			// Example: 30 then 45 degrees adds 15; crossing from 179 to -179 gives a raw diff of
			// -358.
			float diff = angle - mCurrAngle;
			
			if (mOnTransformListener != null) {
				mOnTransformListener.onRotateDif(diff);
			}
			
			mMove.rotate += diff;
			// Brings a sum that crosses ±180 back into range: 170 plus a diff of -358 gives -188,
			// stored as 172.
			mMove.rotate = normalizeAngleDegrees(mMove.rotate);
			
			mCurrAngle = angle;
			updateMatrix(false);
			invalidate();
		}
		
		public void onEndRotate() {
			updateMatrix(true);
			if (mOnTransformListener != null) {
				mOnTransformListener.onRotate(mMove.rotate);
			}
		}
	}
	
	/**
	 * Shifts by one full turn only, so inputs from -540 to 540 end within [-180, 180]; 190 becomes
	 * -170.
	 */
	public float normalizeAngleDegrees(float angle) {
		if (angle > 180f)
			return angle - 360f;
		else if (angle < -180f)
			return 360f + angle;
		else
			return angle;
	}
	
	protected class SceneScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener
	{
		float[] mPinchCenter;
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The square root damps the pinch, so a factor of 1.44 scales by 1.2.
			float scale = (float) Math.sqrt(detector.getScaleFactor());
			
			// Inside (MIN, MAX] any step is allowed; at or past a bound only a step back toward
			// the range is allowed.
			boolean scaleOK = (mMove.scale <= MAX_SCALE && mMove.scale > MIN_SCALE);
			scaleOK |= (mMove.scale <= MIN_SCALE && scale > 1f);
			scaleOK |= (mMove.scale >= MAX_SCALE && scale < 1f);
	
			if (scaleOK && mMultitouchScaling) {
				
				if (mPinchCenter == null) {
					mPinchCenter = new float[] {detector.getFocusX(), detector.getFocusY()};
				}
	
				if (mOnTransformListener != null) {
					mOnTransformListener.onScaleDif(scale);
				}
				
				// Multiplying can overshoot a bound once, as 2.1 times 1.2 gives 2.52; after that
				// only shrinking is accepted.
				mMove.scale *= scale;
				updateMatrix(false);
				invalidate();
			}
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mPinchCenter = new float[] {detector.getFocusX(), detector.getFocusY()};
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// After a pinch, one-finger dragging stays off until the next DOWN or UP.
			mStopMoving = true;
			mPinchCenter = null;
			updateMatrix(true);
			if (mOnTransformListener != null) {
				mOnTransformListener.onScale(mMove.scale);
			}				
		}
	}
	
	/**
	 * Callbacks for a transform: onStart on DOWN, delta callbacks during gestures, final values at
	 * gesture end, and onFinish with the move on the last UP.
	 */
	public static interface OnTransformListener {
		void onStart(); // still inside view
		void onScale(float scale);
		void onScaleDif(float dif);
		void onRotate(float angle);
		void onRotateDif(float dif);
		void onMoveDif(float[] dif);
		void onFinish(PictureMove result);
	}

	/**
	 * Called at the end of every updateMatrix, once mMatrix reflects mMove.
	 */
	public abstract void commit();
}
