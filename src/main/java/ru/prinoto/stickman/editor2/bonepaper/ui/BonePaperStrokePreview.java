/*
 * Shows a label with the stroke size, and optionally the opacity percent, above a sample S-curve
 * drawn with the current stroke width, color and opacity. update stores new values and requests
 * both re-measure and redraw, because the measured size grows with the stroke width. onMeasure and
 * onDraw compute that width with the same formula.
 */
package ru.prinoto.stickman.editor2.bonepaper.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class BonePaperStrokePreview extends View {

    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public float strokeSize = 14f;
    public int color = Color.BLACK;
    public float widthScale = 1f;
    public String label = "";
    public boolean showPercent = true;

    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Path path = new Path();

    public float opacity = 1f;

    public BonePaperStrokePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        setBackgroundColor(Color.WHITE);
    }

    public final void update(float strokeSize, float opacity, int strokeColor, float widthScale, String label, boolean showPercent) {
        this.strokeSize = strokeSize;
        this.opacity = opacity;
        this.color = strokeColor;
        this.widthScale = widthScale;
        this.label = label;
        this.showPercent = showPercent;
        // The text size is set here rather than in the constructor, so textPaint keeps its default
        // size until the first update.
        textPaint.setTextSize(14f * getResources().getDisplayMetrics().density);
        requestLayout();
        invalidate();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float dp = getResources().getDisplayMetrics().density;
        // The stroke width is the size times the scale, with the scale floored at 0.01 and the
        // result floored at 1px. Size 14 with scale 0.5 gives 7px, while scale 0 gives 0.14, which
        // becomes 1px.
        float strokeWidth = Math.max(strokeSize * Math.max(widthScale, 0.01f), 1f);
        // 204dp leaves 12dp on each side of the 180dp curve, and adding the stroke width keeps the
        // round caps from being clipped.
        int width = Math.round(204f * dp + strokeWidth);
        int height = Math.round(106f * dp + strokeWidth);
        setMeasuredDimension(width, height);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float dp = getResources().getDisplayMetrics().density;
        float strokeWidth = Math.max(strokeSize * Math.max(widthScale, 0.01f), 1f);
        // For example, label "Size", strokeSize 13.6 and opacity 0.5 give "Size 14  50%".
        String text = label + " " + Math.round(strokeSize);
        if (showPercent) {
            text += "  " + Math.round(opacity * 100f) + "%";
        }
        canvas.drawText(text, getWidth() / 2f, 18f * dp, textPaint);

        // sample S-curve centered horizontally below the label
        float x = (getWidth() - (180f * dp)) / 2f;
        float y = 28f * dp;
        float w = 180f * dp;
        float h = 70f * dp;
        path.rewind();
        path.moveTo(x, y + h / 2f);
        // Control points at one and two thirds make the curve rise to the top, then dip to the
        // bottom, ending at mid-height. It spans y = 28dp to 98dp.
        path.cubicTo(x + w / 3f, y, x + 2f * w / 3f, y + h, x + w, y + h / 2f);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(color);
        // The alpha must be set after setColor, because setColor replaces alpha with the color's
        // own value. An opacity of 0.5 gives 128.
        strokePaint.setAlpha(Math.round(opacity * 255f));
        canvas.drawPath(path, strokePaint);
    }
}
