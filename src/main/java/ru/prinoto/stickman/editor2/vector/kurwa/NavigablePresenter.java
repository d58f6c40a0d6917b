/*
 * Keeps the scene's pan-and-zoom state in a PictureMove and turns drag and pinch events into
 * changes to it, asking the IKurwaView to redraw after each pan or accepted zoom step. A pinch
 * runs onScalingGestureStarted, then repeated onScalingGestureInProgress calls, then
 * onScalingGestureFinished. The start step is also run from the first in-progress event if no
 * gesture is marked as running. A drag runs onTouchDown, onTouchMove, onTouchUp. getMatrix
 * converts the state into a forward Matrix and, optionally, its inverse.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import android.graphics.Matrix;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ru.prinoto.stickman.core.PictureMove;

public class NavigablePresenter {

    /**
     * When false, onTouchMove ignores drags, but shift still moves the scene when called directly.
     */
    public boolean mAllowSceneMovements = true;

    /**
     * These bounds decide whether a pinch step is accepted in onScalingGestureInProgress.
     */
    private static float MAX_ZOOM = 3;
    private static float MIN_ZOOM = 0.6f;
    private IKurwaView mView;

    /**
     * Set at pinch start to the same object as mState, not a copy. Together with mLastFocusPoint
     * it marks that a gesture is running.
     */
    private PictureMove mStartState;
    private PictureMove mState = new PictureMove();


    public NavigablePresenter(@Nonnull IKurwaView view) {
    	mView = view;
	}


	/**
	 * Focus of the current pinch in scene coordinates, found by mapping the screen focus through
	 * the inverse of the state. It is null between gestures.
	 */
	private float[] mLastFocusPoint;
    /**
     * Screen point of the previous drag event. It is null when no drag is active, which makes
     * onTouchMove do nothing.
     */
    private float[] mLastTouchedPoint;

    @Nonnull
    private Matrix fromState(@Nonnull PictureMove state) {
        Matrix m = new Matrix();
        state.toMatrix(m);
        return m;
    }

    private Matrix inverted(PictureMove state) {
        Matrix m = new Matrix();
        Matrix forwardMatrix = fromState(state);
        forwardMatrix.invert(m);
        return m;
    }

    public void getMatrix(@Nonnull Matrix result, @Nullable Matrix inverted) {
        getMatrix(getState(), result, inverted);
    }

    /**
     * If the matrix cannot be inverted, for example at scale 0, Matrix.invert leaves inverted
     * unchanged.
     */
    public void getMatrix(@Nonnull PictureMove state,
                          @Nonnull Matrix result,
                          @Nullable Matrix inverted) {
        state.toMatrix(result);
        if (inverted != null) {
            result.invert(inverted);
        }
    }

    public PictureMove getState() {
        return mState;
    }

    /**
     * Replaces the translate array instead of writing into it, and does not redraw.
     */
    public void onScaleCalibrated(float scale, float xTranslate, float yTranslate) {
        mState.scale = scale;
        mState.translate = new float[] {xTranslate, yTranslate};
    }

    public void onScalingGestureFinished() {
        mLastFocusPoint = null;
        mStartState = null;
    }

    public void onScalingGestureInProgress(float currentSpan, float xFocus, float yFocus) {
        // The square root of currentSpan becomes a per-event multiplier on the current scale, so a
        // span of 1.21 multiplies it by 1.1.
        float scale = (float) Math.sqrt(currentSpan);

        // A step is accepted strictly inside the zoom range. Outside the range it is accepted only
        // when it moves back toward it: below 0.6 only factors above 1, above 3 only factors below
        // 1.
        boolean zIn = mState.scale < MAX_ZOOM && mState.scale > MIN_ZOOM;
        boolean watchZOut1 = mState.scale < MIN_ZOOM && scale > 1;
        boolean watchZOut2 = mState.scale > MAX_ZOOM && scale < 1;

        if (zIn || watchZOut1 || watchZOut2) {
            // if this is the start of the gesture
            if (mLastFocusPoint == null || mStartState == null) {
                onScalingGestureStarted(xFocus, yFocus);
            }

            mState.scale = mState.scale * scale;
            // Maps the anchored scene point through the new state and shifts the translation so it
            // lands on the current focus. If it maps to (110, 50) with the focus at (100, 50), the
            // x translation drops by 10.
            float[] mapped = mLastFocusPoint.clone();
            fromState(mState).mapPoints(mapped);
            mState.translate[0] += xFocus - mapped[0];
            mState.translate[1] += yFocus - mapped[1];

            mView.redraw();
        }
    }

    public void onScalingGestureStarted(float xFocus, float yFocus) {
        // start state
        mStartState = getState();

        float[] focusPoint = new float[] {xFocus, yFocus};

        // last focus point in terms of current state
        Matrix invertedStartPoint = inverted(mStartState);
        invertedStartPoint.mapPoints(focusPoint);

        mLastFocusPoint = focusPoint;
    }

    public void onTouchDown(float[] touchPoint) {
        mLastTouchedPoint = touchPoint;
    }

    public void onTouchMove(float[] touchPoint) {
        if (mAllowSceneMovements && mLastTouchedPoint != null) {
            // Moves by the difference from the previous event and then keeps the new point, so
            // each event applies only its own increment.
            shift(touchPoint[0] - mLastTouchedPoint[0], touchPoint[1] - mLastTouchedPoint[1]);
            mLastTouchedPoint = touchPoint;
        }
    }

    public void onTouchUp() {
        mLastTouchedPoint = null;
    }

    public float rotate() {
        return mState.rotate;
    }

    public float scale() {
        return mState.scale;
    }

    /**
     * mState is never reassigned, so objects returned by getState stay the live state. This method
     * does not redraw.
     */
    public void setState(@Nonnull PictureMove state) {
        mState.set(state);
    }

    /**
     * Changes the translate array in place, unlike onScaleCalibrated.
     */
    public void shift(float x, float y) {
        mState.translate[0] += x;
        mState.translate[1] += y;

        mView.redraw();
    }

    public void translateWithMatrix(float[] points, @Nonnull Matrix matrix) {
        matrix.mapPoints(points);
    }

    public float xOffset() {
        return mState.translate[0];
    }

    public float yOffset() {
        return mState.translate[1];
    }
}
