/*
 * Hosts the vector editor canvas, handing drawing to a KurwaDrawer and touches to a
 * KurwaPresenter. Both are set up by setPresenter, which must run before the view draws or
 * receives touches. Two-finger gestures go to a ScaleGestureDetector that drives the
 * NavigablePresenter zoom, double taps go to the presenter, and single-finger down, move and up
 * events become presenter calls in screen coordinates. After a pinch ends, moves from the
 * remaining finger are ignored until the next down or up.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import javax.annotation.Nonnull;

/**
 * Container for the custom drawings to go
 */
public class KurwaView extends ImageView {

    KurwaDrawer mKurwaDrawer;
    KurwaPresenter mPresenter;
    /**
     * Set when a pinch ends, so a finger left on screen after a two-finger gesture does not pan or
     * drag. It is cleared on the next down and on up.
     */
    private boolean mStopMoving;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mDoubleTapGestureDetector;

    public KurwaView(Context context) {
        super(context);
    }

    public KurwaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void onTouch(@Nonnull MotionEvent event) {

        // Pinch zoom is skipped while the navigable presenter disallows scene movements.
        if ( event.getPointerCount() == 2 ) {
            // two fingers

            if ( !getNavigablePresenter().mAllowSceneMovements )
                return;
            try {
                mScaleGestureDetector.onTouchEvent(event);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            return;
        } else if ( event.getPointerCount() > 2 ) {
            return;
        }

        // A tap recognized as a double tap is consumed here and is not passed on as a down or up.
        if ( mDoubleTapGestureDetector.onTouchEvent(event) ) {
            return;
        }

        float screenCoord[] = new float[]{event.getX(), event.getY()};

        // Down and up always trigger a redraw; a move triggers one only when the presenter returns
        // false.
        boolean mustRedraw = true;

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                mStopMoving = false;
                mPresenter.onTouchDown(screenCoord);
                break;

            case MotionEvent.ACTION_UP:
                mPresenter.onTouchUp(screenCoord);
                mStopMoving = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (mStopMoving) {
                    return;
                }

                // The presenter redraws the view itself and returns true, so this yields false and
                // no second redraw happens.
                mustRedraw = !mPresenter.onTouchMove(screenCoord);

                break;

        }

        if ( mustRedraw ) {
            redraw();
        }
    }

    public NavigablePresenter getNavigablePresenter() {
        return mPresenter.navigablePresenter();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mKurwaDrawer.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if ( event == null ) {
            return false;
        }

        // Any error during handling is printed, and the event is still reported as handled, so the
        // gesture stream keeps arriving.
        try {
            onTouch(event);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }

    public void redraw() {
        super.invalidate();
    }

    public void setPresenter(KurwaPresenter presenter) {
        this.mPresenter = presenter;
        mKurwaDrawer = new KurwaDrawer(presenter);
        mScaleGestureDetector = new ScaleGestureDetector(getContext(),
                new SceneScaleGestureListener());
        mDoubleTapGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                mPresenter.onDoubleTap(new float[] {e.getX(), e.getY()});
                return true;
            }
        });
    }

    /**
     * Fits the scene into the view, assuming a base viewport height of 600.
     * @param baseViewportScale scale from scene to viewport.
     */
    public void updateViewportProps(float baseViewportScale) {
        int viewportWidth = getWidth();
        int viewportHeight = getHeight();

        VectorSceneSize sceneSize = mPresenter.mSceneSize;
        // E.g. a 1080x1800 view, a base scale of 1 and a 400x600 scene give scale 3, offsetX
        // (1080-1200)/2 = -60 and offsetY 0, which centers the scene.
        float scale =  viewportHeight / 600f * baseViewportScale;
        float offsetX = (viewportWidth - sceneSize.width * scale) / 2f;
        float offsetY = (viewportHeight - sceneSize.height * scale) / 2f;

        getNavigablePresenter().onScaleCalibrated(scale, offsetX, offsetY);
    }

    private class SceneScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            getNavigablePresenter().onScalingGestureInProgress(detector.getScaleFactor(),
                    detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            getNavigablePresenter().onScalingGestureStarted(detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Marks the end of a pinch so the single-finger move handling in onTouch skips the
            // leftover finger.
            mStopMoving = true;
            getNavigablePresenter().onScalingGestureFinished();
        }
    }

}
