/*
 * Draws a 90-degree arc that spins while the view is attached and visible. An ObjectAnimator
 * drives the "turn" property through setTurn, which stores the arc's start angle and invalidates,
 * and onDraw paints the arc from that angle. Window attach and visibility changes start the
 * animator. Detaching or becoming invisible cancels it and drops the reference, so startSpin can
 * build a fresh one later.
 */
package ru.prinoto.stickman.editor2.bonepaper.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Keep;

public final class BonePaperBusyIndicator extends View {
    public static final int ARC_COLOR = Color.rgb(36, 37, 48);

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF arcBounds = new RectF();

    public float turn;
    public ObjectAnimator spinAnimator;

    public BonePaperBusyIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(ARC_COLOR);
        // The stroke is 2.5dp scaled by display density, e.g. 7.5px at density 3.
        paint.setStrokeWidth(2.5f * getResources().getDisplayMetrics().density);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isShown()) {
            startSpin();
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        if (spinAnimator != null) {
            spinAnimator.cancel();
            spinAnimator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        if (isVisible) {
            startSpin();
        } else if (spinAnimator != null) {
            spinAnimator.cancel();
            spinAnimator = null;
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Insetting the bounds by half the stroke width keeps the whole stroke inside the view
        // instead of clipping it at the edges.
        float half = paint.getStrokeWidth() / 2f;
        arcBounds.set(half, half, getWidth() - half, getHeight() - half);
        canvas.drawArc(arcBounds, turn, 90f, false, paint);
    }

    /**
     * The animator finds this setter and getTurn by the property name "turn" through reflection,
     * so both must keep that name.
     */
    @Keep
    public void setTurn(float turn) {
        this.turn = turn;
        invalidate();
    }

    @Keep
    public float getTurn() {
        return turn;
    }

    public final void startSpin() {
        // This guard stops a second animator from starting when both the attach and visibility
        // callbacks fire.
        if (spinAnimator != null) {
            return;
        }
        // Animating from the current angle to one full turn beyond it lets a restarted spin
        // continue where it stopped. Each linear 900ms cycle is one revolution, repeated
        // indefinitely.
        spinAnimator = ObjectAnimator.ofFloat(this, "turn", turn, turn + 360f);
        spinAnimator.setDuration(900);
        spinAnimator.setInterpolator(new LinearInterpolator());
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.start();
    }
}
