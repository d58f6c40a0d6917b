/*
 * Turns a stock SeekBar upright. Layout swaps width and height, drawing rotates the canvas, and
 * touches are handled here from the Y coordinate instead of by the base class. The listener is
 * kept in a field so that trackTouch can detach it around setProgress and report the change
 * itself.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A seek bar standing upright: progress 0 is at the bottom and max at the top.
 */
public class VerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener mListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        mListener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class lays out a horizontal track, so it is given the swapped size.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is measured with swapped specs, and the result is swapped back so that the view
        // stands tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The translate followed by the -90 degree rotation maps drawn x to H minus x on screen,
        // so progress 0 lands at the bottom and max at the top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over a vertical drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The final touch position is applied before onStopTrackingTouch, so the listener
                // sees the last value.
                trackTouch(event);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void trackTouch(MotionEvent event) {
        float usable = getHeight() - getPaddingTop() - getPaddingBottom();
        if (usable <= 0) {
            return;
        }
        // Example: height 200 with 10 padding at top and bottom gives usable 180; a touch at y=100
        // gives (200-10-100)/180 = 0.5, which is progress 50 for max 100. Touches past the padding
        // are clamped to 0..1.
        float fraction = (getHeight() - getPaddingBottom() - event.getY()) / usable;
        fraction = Math.max(0f, Math.min(1f, fraction));
        int progress = Math.round(fraction * getMax());
        if (progress != getProgress()) {
            // The listener is detached during setProgress so the base class does not call it, and
            // it is then called once here with fromUser true.
            super.setOnSeekBarChangeListener(null);
            setProgress(progress);
            super.setOnSeekBarChangeListener(mListener);
            if (mListener != null) {
                mListener.onProgressChanged(this, progress, true);
            }
        }
        // Passing the current size through onSizeChanged again makes the base class lay out the
        // track and thumb for the new progress before the redraw.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        invalidate();
    }
}
