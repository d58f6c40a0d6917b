/*
 * Draws a list of States as overlaid stick shapes, each in its own hue, scaled to fit inside the
 * view. The caller fills frames and sets stripWidth and stripHeight, which give the coordinate
 * space the shapes use. onDraw fits that space, keeping its aspect ratio and centred, into the
 * area below a title row. The paints and bounds rectangle are created once and reused on every
 * draw.
 */
package ru.prinoto.stickman.features.editor.debug;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.lansatro.animation2.R;

import java.util.ArrayList;

import ru.prinoto.stickman.units.UEdge;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;

public class DebugIntStripView extends View {
    public final Paint textPaint = new Paint();
    public final Paint strokePaint = new Paint();
    public final RectF bounds = new RectF();
    public final ArrayList<Unit> frames = new ArrayList<>();

    public int stripWidth;
    public int stripHeight;

    /**
     * These pixel sizes are computed once in the constructor from dp values.
     */
    public final int margin;
    public final int stripGap;
    public final int titleHeight;

    public DebugIntStripView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        margin = dpToPx(12);
        stripGap = dpToPx(10);
        titleHeight = dpToPx(22);

        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(dpToPx(12));

        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dpToPx(1.8f));
    }

    public final int dpToPx(float dp) {
        // applyDimension returns a float and the cast truncates: 1.8 dp at density 1.5 is 2.7,
        // which becomes 2 px.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = dpToPx(420);
        int desiredHeight = dpToPx(300);
        // resolveSize uses 420 by 300 dp when the parent allows it, and otherwise the parent's
        // exact size or limit.
        int width = resolveSize(desiredWidth, widthMeasureSpec);
        int height = resolveSize(desiredHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frames.isEmpty()) {
            canvas.drawText(getContext().getString(R.string.debug_int_empty), margin, margin + titleHeight, textPaint);
            return;
        }

        String freezeLabel = getContext().getString(R.string.debug_int_states_overlay_label, frames.size());
        canvas.drawText(freezeLabel, margin, margin + dpToPx(14), textPaint);
        // The label is still drawn when no size is set; only the shapes are skipped, which avoids
        // dividing by zero below.
        if (stripWidth <= 0 || stripHeight <= 0) {
            return;
        }

        float top = margin + titleHeight;
        float left = margin;
        float right = getWidth() - margin;
        float bottom = getHeight() - margin;
        bounds.set(left, top, right, bottom);

        float availableWidth = bounds.width() - stripGap * 2f;
        float availableHeight = bounds.height() - stripGap * 2f;
        // The smaller ratio keeps the whole strip visible. With 400 by 200 available and an 800 by
        // 600 strip, this gives min(0.5, 0.333) = 0.333, so the strip is drawn at 266.7 by 200
        // with 66.7 px free on each side.
        float fitScale = Math.min(availableWidth / stripWidth, availableHeight / stripHeight);
        // The scale is zero or negative when the view is smaller than its margins and gaps.
        if (fitScale <= 0) {
            return;
        }

        float scaledWidth = stripWidth * fitScale;
        float scaledHeight = stripHeight * fitScale;
        float drawX = bounds.left + stripGap + (availableWidth - scaledWidth) / 2f;
        float drawY = bounds.top + stripGap + (availableHeight - scaledHeight) / 2f;
        // save and restore keep the translate and scale limited to the shape drawing.
        canvas.save();
        canvas.translate(drawX, drawY);
        canvas.scale(fitScale, fitScale);

        for (int i = 0; i < frames.size(); i++) {
            Unit state = frames.get(i);
            // The hue advances 47 degrees per state and wraps at 360, so state 8 gets 376 % 360 =
            // 16.
            int color = Color.HSVToColor(new float[]{(i * 47f) % 360f, 0.85f, 1f});
            for (UEdge link : state.mState.mEdges) {
                strokePaint.setColor(color);
                canvas.drawLine(link.mStart.x, link.mStart.y, link.mEnd.x, link.mEnd.y, strokePaint);
                drawPoint(canvas, link.mStart, color);
                drawPoint(canvas, link.mEnd, color);
            }
        }
        canvas.restore();
    }

    public final void drawPoint(Canvas canvas, UPoint point, int color) {
        // strokePaint is shared, so it is switched to FILL for the dot and back to STROKE so later
        // lines stay outlined. The radius, like the stroke width, is also multiplied by the canvas
        // scale.
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(color);
        float radius = dpToPx(point.isBase() ? 2.2f : 1.5f);
        canvas.drawCircle(point.x, point.y, radius, strokePaint);
        strokePaint.setStyle(Paint.Style.STROKE);
    }
}
