/*
 * A read-only StickmanView that plays a Scene as a preview. Its instance initializer creates a
 * PreviewWidgetPresenter, whose attachView passes itself back through setPresenter. It also sets
 * the drawing config to apply the camera, clip to the movie area and skip the bound. Frames reach
 * the drawing code through a fetcher lambda that reads the presenter's current scene frame, and
 * the public setters just forward to the presenter. The presenter calls draw() from its timer
 * thread on each tick.
 */
package ru.prinoto.stickman.widgets.preview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ru.prinoto.stickman.features.editor.widgets.StickmanView;
import ru.prinoto.stickman.features.editor.widgets.presenters.SVPresenter;
import ru.prinoto.stickman.units.Scene;

public class PreviewWidget extends StickmanView implements PreviewWidgetContract.View {

    private View.OnClickListener mOnSimpleClickListener;

    public PreviewWidgetContract.Presenter mPreviewPresenter;

    {
        // Runs after the superclass constructor and before either constructor body; attachView
        // calls setPresenter, so mPreviewPresenter is set before the fetcher lambda can be used.
        new PreviewWidgetPresenter().attachView(this);
        setupPresenter(SVPresenter.fromFrameFetcher(() -> mPreviewPresenter.getMovie().currentFrame()));
        mStickmanPresenter.getDrawingConfig().mApplyCamera = true;
        mStickmanPresenter.getDrawingConfig().mClipMovieArea = true;
        mStickmanPresenter.getDrawingConfig().mDrawBound = false;
    }

    public void setOnSimpleClickListener(View.OnClickListener l) {
        mOnSimpleClickListener = l;
    }

    public PreviewWidget(Context context) {
        super(context);
        if (!isInEditMode()) {
            mStickmanPresenter.getDrawingConfig().mIsPreview = true;
        }
    }

    public PreviewWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            mStickmanPresenter.getDrawingConfig().mIsPreview = true;
        }
        // The lambda reads the presenter's scene lazily, so setScene must be called before any
        // frame is fetched, or getMovie() returns null.
        mStickmanPresenter.setFrameFetcher(() -> mPreviewPresenter.getMovie().currentFrame());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false means the view does not claim the gesture, so after ACTION_DOWN the rest
        // of the gesture's events normally go elsewhere and the listener fires once per touch.
        if (mOnSimpleClickListener != null) {
            mOnSimpleClickListener.onClick(this);
        }
        return false;
    }

    public void setScene(@NonNull Scene scene) {
        mPreviewPresenter.setMovie(scene);
    }

    public Scene getScene() {
        return mPreviewPresenter.getMovie();
    }

    /**
     * Takes a percentage; for example, 50 on a 60-frame scene jumps to frame 30. getProgress
     * returns a 0..1 fraction instead.
     */
    public void setProgress(int val) {
        mPreviewPresenter.setProgress(val);
    }

    public float getProgress() {
        return mPreviewPresenter.getProgress();
    }

    public void setCycled(boolean b) {
        mPreviewPresenter.setCycled(b);
    }

    public void stopAll() {
        mPreviewPresenter.stopAll();
    }

    public void setHandler(Handler h) {
        mPreviewPresenter.setHandler(h);
    }

    @Override
    public void draw() {
        // Called from the presenter's Timer thread, so it uses postInvalidate rather than
        // invalidate.
        postInvalidate();
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void onStartPlayingVideo(int frame) {
        // Called by playVideo on the caller's thread before the timer starts, so the viewport is
        // refreshed for the scene about to play.
        setScene(mPreviewPresenter.getMovie());
        updateViewportProps();
    }

    @Override
    public void setPresenter(PreviewWidgetContract.Presenter presenter) {
        this.mPreviewPresenter = presenter;
    }
}
