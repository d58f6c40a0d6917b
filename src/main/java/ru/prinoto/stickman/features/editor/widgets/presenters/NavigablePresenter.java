/*
 * Keeps the pan and zoom of the editor canvas as one PictureMove and turns drag and pinch input
 * into changes to it. A single-finger drag adds the finger's movement to the translation. A pinch
 * scales and then re-translates so that the scene point under the fingers stays in place. Callers
 * read the state as a forward matrix for scene-to-view mapping and its inverse for the reverse.
 * Each change asks the fetched view, when one is attached, to redraw.
 */
package ru.prinoto.stickman.features.editor.widgets.presenters;

import android.graphics.Matrix;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ru.prinoto.stickman.core.PictureMove;

public class NavigablePresenter {

    /**
     * Zoom limits are checked before each pinch step, so one step can carry the scale past them;
     * after that, only steps back toward the range apply.
     */
    private static float MAX_ZOOM = 3f;
    private static float MIN_ZOOM = 0.6f;

    private SVPresenter.IViewFetcher mViewFetcher;

    /**
     * When false, drags no longer pan the scene, but shift and pinch zoom still work.
     */
    public boolean mAllowSceneMovements = true;

    private PictureMove mState;
    private PictureMove mStartState;
    /**
     * Previous drag position in view coordinates. It is null outside a drag, so a move with no
     * preceding down is ignored.
     */
    private float[] mLastTouchedPoint;
    private float[] mLastFocusPoint;

    NavigablePresenter(@Nonnull SVPresenter.IViewFetcher viewFetcher) {
        mState = new PictureMove();
        mViewFetcher = viewFetcher;
    }

    private Matrix fromState(@Nonnull PictureMove state) {
        Matrix matrix = new Matrix();
        state.toMatrix(matrix);
        return matrix;
    }

    private Matrix inverted(PictureMove state) {
        Matrix inv = new Matrix();
        fromState(state).invert(inv);
        return inv;
    }

    private void redrawView() {
        if (mViewFetcher.get() != null) {
            mViewFetcher.get().redraw();
        }
    }

    public void getMatrix(@Nonnull Matrix masterMatrix, @Nullable Matrix invMatrix) {
        getMatrix(getState(), masterMatrix, invMatrix);
    }

    public void getMatrix(@Nonnull PictureMove state, @Nonnull Matrix masterMatrix, @Nullable Matrix invMatrix) {
        state.toMatrix(masterMatrix);
        if (invMatrix != null) {
            masterMatrix.invert(invMatrix);
        }
    }

    public PictureMove getState() {
        return mState;
    }

    public void onScaleCalibrated(float initScale, float xOffset, float yOffset) {
        mState.scale = initScale;
        // Replaces the translation array with a new one instead of writing into the existing
        // array.
        mState.translate = new float[] {xOffset, yOffset};
    }

    public void onScalingGestureFinished() {
        mLastFocusPoint = null;
        mStartState = null;
    }

    public void onScalingGestureInProgress(float scaleFactor, float focusX, float focusY) {
        // The square root damps the gesture, so a reported factor of 1.21 becomes a 1.1 step.
        float zoom = (float) Math.sqrt(scaleFactor);
        float scale = mState.scale;

        // A scale strictly inside the limits zooms either way. Below the minimum only zooming in
        // applies, and above the maximum only zooming out. For example, at scale 3.2 a factor
        // below 1 shrinks the scene and a factor above 1 is dropped.
        boolean regularZoom = scale < MAX_ZOOM && scale > MIN_ZOOM;
        boolean outward = scale < MIN_ZOOM && zoom > 1;
        boolean inward = scale > MAX_ZOOM && zoom < 1;


        if (regularZoom || outward || inward) {
            // Starts the gesture lazily when onScalingGestureStarted was not called or the
            // previous gesture has finished.
            if (mLastFocusPoint == null || mStartState == null) {
                onScalingGestureStarted(focusX, focusY);
            }

            // Scale, then move so the scene point under the fingers stays under them.
            mState.scale *= zoom;
            float[] mapped = mLastFocusPoint.clone();
            fromState(mState).mapPoints(mapped);
            mState.translate[0] += focusX - mapped[0];
            mState.translate[1] += focusY - mapped[1];

            redrawView();
        }
    }

    public void onScalingGestureStarted(float focusX, float focusY) {
        // map the screen focus point into scene coordinates
        mStartState = getState();

        // Inverting the current transform gives the scene point under the focus, which later steps
        // use as the anchor.
        Matrix tm = inverted(mStartState);
        float[] lfp = { focusX, focusY };
        tm.mapPoints(lfp);
        mLastFocusPoint = lfp;
    }

    public void onTouchDown(float[] xy) {
        mLastTouchedPoint = xy;
    }

    public void onTouchMove(float[] xy) {
        if (!mAllowSceneMovements) {
            return;
        }

        // Example: a last point of (10, 20) and a new point of (15, 18) shift the scene by (5,
        // -2). The new point then becomes the reference for the next move.
        if (mLastTouchedPoint != null) {
            float dx = xy[0] - mLastTouchedPoint[0];
            float dy = xy[1] - mLastTouchedPoint[1];
            shift(dx, dy);
            mLastTouchedPoint = xy;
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

    public void setState(@Nonnull PictureMove state) {
        mState.set(state);
    }

    public void shift(float dx, float dy) {
        mState.translate[0] += dx;
        mState.translate[1] += dy;
        redrawView();
    }

    /**
     * Maps xy in place. SVPresenter passes either the forward or the inverse matrix here.
     */
    public void translateWithMatrix(float[] xy, @Nonnull Matrix singleMatrix) {
        singleMatrix.mapPoints(xy);
    }

    public float xOffset() {
        return mState.translate[0];
    }

    public float yOffset() {
        return mState.translate[1];
    }
}
