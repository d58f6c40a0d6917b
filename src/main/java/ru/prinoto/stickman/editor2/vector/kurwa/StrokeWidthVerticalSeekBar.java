/*
 * Replaces the look of a vertical seek bar with a tapering track, 1 dp wide at the bottom and 12
 * dp at the top so the width hints at stroke thickness, plus a round thumb at the current
 * progress. The thumb is filled with the accent colour and has a lighter inner disc, which leaves
 * a coloured ring around it. onDraw does not call the superclass, so only this drawing appears.
 * setAccentColor recolours the track and thumb at runtime.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.lansatro.animation2.R;

import ru.prinoto.stickman.widgets.VerticalSeekBar;

public class StrokeWidthVerticalSeekBar extends VerticalSeekBar {

    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint thumbRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path trackPath = new Path();

    public final float bottomWidth;
    public final float topWidth;
    public final float thumbRadius;

    public StrokeWidthVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setColor(getResources().getColor(R.color.kurwa_stroke_width_track));

        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(getResources().getColor(R.color.kurwa_stroke_width_thumb));

        thumbRingPaint.setStyle(Paint.Style.FILL);
        thumbRingPaint.setColor(0xFFFFF7E8);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Sizes are converted from dp; at density 3.0 they become 3, 36 and 21 px.
        bottomWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, metrics);
        topWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, metrics);
        thumbRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7f, metrics);
    }

    public void setAccentColor(int color) {
        // Alpha is forced to 255, so a colour such as 0x80FF0000 draws as fully opaque red.
        int opaque = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
        trackPaint.setColor(opaque);
        thumbPaint.setColor(opaque);
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        // Padding is excluded, so the track and thumb travel only within the inner area.
        float top = getPaddingTop();
        float bottom = height - getPaddingBottom();
        float usableHeight = bottom - top;
        if (usableHeight <= 0f) {
            return;
        }

        // The horizontal centre lies midway between the left and right padding, not at the middle
        // of the whole view.
        float centerX = (getPaddingLeft() + width - getPaddingRight()) / 2f;
        float halfBottom = bottomWidth / 2f;
        float halfTop = topWidth / 2f;

        // The trapezoid's narrow edge is at the bottom and its wide edge at the top.
        trackPath.reset();
        trackPath.moveTo(centerX - halfBottom, bottom);
        trackPath.lineTo(centerX + halfBottom, bottom);
        trackPath.lineTo(centerX + halfTop, top);
        trackPath.lineTo(centerX - halfTop, top);
        trackPath.close();
        canvas.drawPath(trackPath, trackPaint);

        // When max is 0 the fraction is taken as 0, which avoids dividing by zero. With progress
        // 25 of 100, a usable height of 400 and bottom at 410, the thumb sits at y = 310; progress
        // 0 is at the bottom.
        float progressFraction = getMax() > 0 ? getProgress() / (float) getMax() : 0f;
        float thumbY = bottom - usableHeight * progressFraction;
        canvas.drawCircle(centerX, thumbY, thumbRadius, thumbPaint);
        // The inner disc has two thirds of the thumb's radius, leaving an outer ring one third of
        // the radius wide in the thumb colour.
        canvas.drawCircle(centerX, thumbY, thumbRadius * 0.6666667f, thumbRingPaint);
    }
}
