/*
 * Draws a preview of a stroke: a white background, an S-shaped cubic curve drawn at strokeWidth ×
 * strokeScale in strokeColor, and an optional bold label centred above it. onMeasure and
 * updatePaths derive the same geometry from an amplitude of 150 px on large screens or 75 px
 * otherwise, and text of 50 or 30 px. Paths are rebuilt only on size changes; the public width,
 * scale, colour and label fields are read on every draw. The view starts hidden.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import appcore.AppContext;

public class KurwaStrokeWidthPreviewView extends View {

    public final Path strokePath = new Path();
    public final Path backgroundPath = new Path();
    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public float strokeWidth;
    public float strokeScale = 1f;
    public int strokeColor = Color.BLACK;
    public String label = "";

    public KurwaStrokeWidthPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);

        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.WHITE);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(Color.BLACK);
    }


    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updatePaths();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (getVisibility() != VISIBLE) {
            return;
        }
        canvas.drawPath(backgroundPath, backgroundPaint);

        // A negative product is clamped to zero, and zero skips the stroke entirely, because a
        // Paint stroke width of 0 would still draw a one-pixel hairline.
        float previewStrokeWidth = Math.max(0f, strokeWidth * strokeScale);
        if (previewStrokeWidth > 0f) {
            strokePaint.setColor(strokeColor);
            strokePaint.setStrokeWidth(previewStrokeWidth);
            canvas.drawPath(strokePath, strokePaint);
        }

        if (!label.isEmpty()) {
            float textWidth = textPaint.measureText(label);
            // The label is centred horizontally, with its baseline at text size + 50, for example
            // y = 80 on a small screen.
            float textX = (getWidth() - textWidth) / 2f;
            canvas.drawText(label, textX, textPaint.getTextSize() + 50f, textPaint);
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float amplitude = AppContext.isLargeScreen() ? 150f : 75f;
        float textSize = AppContext.isLargeScreen() ? 50f : 30f;
        textPaint.setTextSize(textSize);
        // On a small screen the height is 150 + 80 + 50 = 280 px and the width is 3 × 75 + 100 =
        // 325 px.
        float height = amplitude * 2f + (textPaint.getTextSize() + 50f) + 50f;
        float width = 3f * amplitude + 100f;
        setMeasuredDimension(
                resolveSize((int) width, widthMeasureSpec),
                resolveSize((int) height, heightMeasureSpec)
        );
    }

    public final void updatePaths() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Before layout the size is zero, so nothing is built; onSizeChanged calls this again once
        // real dimensions exist.
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        float amplitude = AppContext.isLargeScreen() ? 150f : 75f;
        float textSize = AppContext.isLargeScreen() ? 50f : 30f;
        textPaint.setTextSize(textSize);
        // The curve's baseline sits below the label band, with room for the amplitude plus a 25 px
        // gap; on a small screen it is 30 + 50 + 75 + 25 = 180.
        float top = textPaint.getTextSize() + 50f + amplitude + 25f;

        strokePath.reset();
        // The curve is built at the origin, spanning 3 × amplitude horizontally with control
        // points at ±amplitude, and then shifted.
        strokePath.moveTo(0f, 0f);
        strokePath.cubicTo(
                amplitude, -amplitude,
                2f * amplitude, amplitude,
                3f * amplitude, 0f
        );

        Matrix matrix = new Matrix();
        // The translation centres the curve's width on the view and moves it down to the baseline.
        matrix.setTranslate(
                viewWidth / 2f - (3f * amplitude) / 2f,
                top
        );
        strokePath.transform(matrix);

        backgroundPath.reset();
        // The background rectangle always matches the current view size, because it is rebuilt
        // together with the curve.
        backgroundPath.addRect(0f, 0f, viewWidth, viewHeight, Path.Direction.CCW);
    }
}
