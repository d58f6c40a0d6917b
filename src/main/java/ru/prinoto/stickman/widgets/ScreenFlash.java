/*
 * Draws one animated circle at a chosen point as a flash effect. start picks the colour and stroke
 * or fill, then plays one of three animator sets. Each set drives the radius and alpha of mState
 * through ObjectAnimator. Listeners on the radius animator invalidate the view on every frame,
 * show it at the start and hide it at the end. onDraw rebuilds a single circle path from mX, mY
 * and the current state on each draw.
 */
package ru.prinoto.stickman.widgets;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.lansatro.commons.utils.ScrProps;

public class ScreenFlash extends ImageView {
	
	static private final int START_SIZE = ScrProps.scale(40);
	static private final int STROKE_SIZE = ScrProps.scale(5);
	
	public static enum TYPE {
		BLUE, RED, ORANGE;
	}
	
	/**
	 * Holds the animated values; ObjectAnimator finds setRadius and setAlpha from the property
	 * names "radius" and "alpha", so renaming them breaks the animations.
	 */
	public class State {
		
		float mRadius = 0;
		float mAlpha = 1;
		
		public void setAlpha(float alpha) {
			
			mAlpha = alpha;
		}
		
		public void setRadius(float radius) {
			
			mRadius= radius;
		}
	}

	public ScreenFlash(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	public ScreenFlash(Context context) {
		super(context);
		
		init();
	}
	
	private Paint mPaint = new Paint();
	private Path mPath = new Path();
	
	private AnimatorSet mBlueAnimator;
	private ObjectAnimator mAnimatorRadiusBlue;
	private ObjectAnimator mAnimatorAlphaAppear;
	
	private AnimatorSet mRedAnimator;
	private ObjectAnimator mAnimatorRadiusRed;
	private ObjectAnimator mAnimatorAlphaDisappear;
	
	private AnimatorSet mOrangeAnimator;
	private ObjectAnimator mAnimatorRadiusOrange;
	
	private State mState = new State();
	
	/**
	 * Repaints on each animation frame, since the animators only change fields in mState.
	 */
	private ValueAnimator.AnimatorUpdateListener mOnUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
		
		@Override
		public void onAnimationUpdate(ValueAnimator animator) {
			
			ScreenFlash.this.invalidate();
		}
	};
	
    /**
     * Keeps the view visible only while a flash runs, so it is hidden when idle.
     */
    private Animator.AnimatorListener mOnStartEndListener = new Animator.AnimatorListener() {
		
		@Override public void onAnimationStart(Animator animator) {

            ScreenFlash.this.setVisibility(View.VISIBLE);
        }
		
		@Override
		public void onAnimationRepeat(Animator animator) {}
		
		@Override
		public void onAnimationEnd(Animator animator) {

            ScreenFlash.this.setVisibility(View.GONE);
		}
		
		@Override
		public void onAnimationCancel(Animator animator) {}
	};
	
	private void init() {
		
		// BLUE shrinks from START_SIZE to 5 while fading in from 0 to 1 over 600 ms, with both
		// parts accelerating.
		mAnimatorRadiusBlue = ObjectAnimator.ofFloat(mState, "radius", START_SIZE, 5).setDuration(600);
		mAnimatorRadiusBlue.setInterpolator(new AccelerateInterpolator(2));
		mAnimatorAlphaAppear = ObjectAnimator.ofFloat(mState, "alpha", 0, 1).setDuration(600);
		mAnimatorAlphaAppear.setInterpolator(new AccelerateInterpolator(2));
		mBlueAnimator = new AnimatorSet();
		mBlueAnimator.playTogether(mAnimatorRadiusBlue, mAnimatorAlphaAppear);
		// Only the radius animator carries the listeners, so visibility and repaints follow it.
		mAnimatorRadiusBlue.addListener(mOnStartEndListener);
		mAnimatorRadiusBlue.addUpdateListener(mOnUpdateListener);
		
		// RED is the reverse: it grows from 5 to START_SIZE while fading out from 1 to 0.
		mAnimatorRadiusRed = ObjectAnimator.ofFloat(mState, "radius", 5, START_SIZE).setDuration(600);
		mAnimatorRadiusRed.setInterpolator(new AccelerateInterpolator(2));
		mAnimatorAlphaDisappear = ObjectAnimator.ofFloat(mState, "alpha", 1, 0).setDuration(600);
		mAnimatorAlphaDisappear.setInterpolator(new AccelerateInterpolator(2));
		mRedAnimator = new AnimatorSet();
		mRedAnimator.playTogether(mAnimatorRadiusRed, mAnimatorAlphaDisappear);
		mAnimatorRadiusRed.addListener(mOnStartEndListener);
		mAnimatorRadiusRed.addUpdateListener(mOnUpdateListener);
		
		// ORANGE shrinks from three times START_SIZE to 5 in 600 ms while alpha stays at 1 for
		// 1000 ms; the view is hidden when the radius part ends at 600 ms.
		mAnimatorRadiusOrange = ObjectAnimator.ofFloat(mState, "radius", START_SIZE * 3, 5).setDuration(600);
		mAnimatorRadiusOrange.setInterpolator(new AccelerateInterpolator(2));
		mAnimatorAlphaDisappear = ObjectAnimator.ofFloat(mState, "alpha", 1, 1).setDuration(1000);
		mAnimatorAlphaDisappear.setInterpolator(new AccelerateInterpolator(2));
		mOrangeAnimator = new AnimatorSet();
		mOrangeAnimator.playTogether(mAnimatorRadiusOrange, mAnimatorAlphaDisappear);
		mAnimatorRadiusOrange.addListener(mOnStartEndListener);
		mAnimatorRadiusOrange.addUpdateListener(mOnUpdateListener);
		
		// Neither focusable nor clickable, so it does not take focus or clicks.
		setFocusable(false);
		setClickable(false);
	}
	
	/**
	 * Circle centre in view coordinates, set by start.
	 */
	public int mX, mY;
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		// The path is reset on each draw so only the current circle is painted; alpha 0..1 becomes
		// 0..255, so 0.5 gives 127.
		mPath.reset();
		mPaint.setAlpha((int)(255 * mState.mAlpha));
		mPath.addCircle(mX, mY, mState.mRadius, Direction.CCW);
		canvas.drawPath(mPath, mPaint);
	}
	
	public void start(int x, int y, TYPE flashType) {
		
		// The centre is set before the animator starts so its first frame draws at the new point.
		mX = x;
		mY = y;
		switch (flashType) {
		case RED:
			// RED and BLUE draw an outline STROKE_SIZE wide; ORANGE draws a filled disc.
			mPaint.setStyle(Style.STROKE);
			mPaint.setStrokeWidth(STROKE_SIZE);
			mPaint.setColor(Color.parseColor("#ff4f47"));
			mRedAnimator.start();
			break;
		case BLUE:
			mPaint.setStyle(Style.STROKE);
			mPaint.setStrokeWidth(STROKE_SIZE);
			mPaint.setColor(Color.parseColor("#91cbff"));
			mBlueAnimator.start();
			break;
		case ORANGE:
			mPaint.setStyle(Style.FILL);
			mPaint.setStrokeWidth(STROKE_SIZE);
			mPaint.setColor(Color.parseColor("#0079ff"));
			mOrangeAnimator.start();
			break;
		}
	}

}
