/*
 * Custom view that previews an easing curve on a rounded card. Cartwheel types draw a spiral,
 * SHAKE_X draws a curve with the axes swapped, and every other type draws a curve of the eased
 * value against time. The easing type comes from a styled attribute index or from setEasing, and
 * strength and frequency shape the curve. Each setter returns early when the value is unchanged
 * and otherwise invalidates, and onDraw rebuilds the shared path from these fields on every pass.
 * Selection has its own field, which adds an outline around the card.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.lansatro.animation2.R;

import easing.EasingType;
import interpolation.Interpolator;
import ru.prinoto.stickman.EasingCurvesKt;
import common.MathUtil;

public class EasingCurveView extends View {
    public final Paint fillPaint = new Paint();
    public final Paint strokePaint = new Paint();
    public final Paint selectedPaint = new Paint();
    public final Path path = new Path();
    public final RectF bounds = new RectF();

    public EasingType easing = EasingType.NO;
    public boolean selected;
    /**
     * Kept in [0, 1] by setDisplayStrength; for shake types it scales the swing around the middle
     * of the plot.
     */
    public float strength = 1.f;
    /**
     * The setter does not clamp this, but the cartwheel branch limits it to 1–4 turns.
     */
    public float frequency = 6.f;

    public EasingCurveView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFF2A2A2A);

        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dpToPx(2));
        strokePaint.setColor(0xFFFFFFFF);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);

        selectedPaint.setAntiAlias(true);
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setStrokeWidth(dpToPx(2));
        selectedPaint.setColor(0xFF4DA3FF);

        // A view built from code with no attributes keeps EasingType.NO.
        if (attrs == null) {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EasingCurveView);
        int easingIndex = a.getInt(R.styleable.EasingCurveView_easing, 0);
        a.recycle();

        EasingType[] easingTypes = EasingType.values();
        // An index outside the enum falls back to NO instead of throwing; for example, 99 with
        // fewer constants gives NO.
        setEasing(easingIndex >= 0 && easingIndex < easingTypes.length ? easingTypes[easingIndex] : EasingType.NO);
    }

    /**
     * Rounds to whole pixels; for example, 2dp at density 1.5 gives 3px.
     */
    public final int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    public EasingType getEasing() {
        return easing;
    }

    public void setEasing(EasingType easing) {
        if (this.easing == easing) {
            return;
        }

        this.easing = easing;
        invalidate();
    }

    public void setDisplayStrength(float strength) {
        // Out-of-range input is clamped before the comparison, so 1.3 is stored as 1 and causes no
        // redraw when strength is already 1.
        strength = Math.max(0.f, Math.min(1.f, strength));
        if (this.strength == strength) {
            return;
        }

        this.strength = strength;
        invalidate();
    }

    public void setDisplayFrequency(float frequency) {
        if (this.frequency == frequency) {
            return;
        }

        this.frequency = frequency;
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The card is inset 8dp and the plot a further 4dp, so the curve sits 12dp inside each
        // edge of the view.
        float inset = dpToPx(8);
        float left = inset;
        float top = inset;
        float right = getWidth() - inset;
        float bottom = getHeight() - inset;
        bounds.set(left, top, right, bottom);
        float radius = dpToPx(4);
        canvas.drawRoundRect(bounds, radius, radius, fillPaint);

        if (selected) {
            canvas.drawRoundRect(bounds, radius, radius, selectedPaint);
        }

        float plotLeft = bounds.left + dpToPx(4);
        float plotTop = bounds.top + dpToPx(4);
        float plotRight = bounds.right - dpToPx(4);
        float plotBottom = bounds.bottom - dpToPx(4);
        // The plot is empty when the view is at most 24dp across in either direction, and then
        // only the card is drawn.
        if (plotRight <= plotLeft || plotBottom <= plotTop) {
            return;
        }

        path.reset();
        if (EasingCurvesKt.isCartwheel(easing)) {
            // Spiral drawn from the center outwards, turning by the eased angle
            float centerX = (plotLeft + plotRight) * 0.5f;
            float centerY = (plotTop + plotBottom) * 0.5f;
            // Taking 0.45 of the smaller side keeps the outermost turn just inside the plot,
            // leaving a margin of 5% of that side.
            float maxRadius = Math.min(plotRight - plotLeft, plotBottom - plotTop) * 0.45f;
            float direction = easing == EasingType.CARTWHEEL_CW ? 1.f : -1.f;
            float turns = Math.max(1.f, Math.min(4.f, frequency));
            // The segment count grows with the number of turns but never drops below 64. For
            // example, frequency 3 gives 144 segments, and frequency 1 gives 48, which is raised
            // to 64.
            int segmentCount = Math.max(64, Math.round(48.f * turns));
            for (int i = 0; i <= segmentCount; i++) {
                float time = i / (float) segmentCount;
                float eased = Interpolator.ease(time, strength);
                // The radius grows linearly with raw time from 15% to 100% of maxRadius, so the
                // spiral starts off the exact centre.
                float radialProgress = 0.15f + 0.85f * time;
                float currentRadius = maxRadius * radialProgress;
                // Only the angle uses the eased value, so the easing shows as uneven angular
                // spacing while the radius still grows steadily.
                float angle = (float) (direction * 2.0 * Math.PI * turns * eased);
                float x = centerX + currentRadius * (float) Math.cos(angle);
                float y = centerY + currentRadius * (float) Math.sin(angle);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }

            canvas.drawPath(path, strokePaint);
            return;
        }

        boolean timeToX = easing == EasingType.SHAKE_X;
        int segmentCount = 64;
        for (int i = 0; i <= segmentCount; i++) {
            float time = i / (float) segmentCount;
            // Frequency-based types use frequencyCurve. Shake types use a sine around 0.5 with
            // amplitude 0.45 × strength, clamped to [0, 1]; for example, strength 1 at a sine peak
            // gives 0.95. All other types use EasingCurvesKt.ease.
            float eased = EasingCurvesKt.isFrequencyBased(easing) ? EasingCurvesKt.frequencyCurve(time, frequency) : easing == EasingType.SHAKE_X || easing == EasingType.SHAKE_Y
                    ? Math.max(0.f, Math.min(1.f, 0.5f + 0.45f * strength * (float) Math.sin(frequency * (Math.PI * 2.0) * time)))
                    : EasingCurvesKt.ease(easing, time, strength);

            float x;
            float y;
            // For SHAKE_X the eased value moves the point horizontally and time moves it
            // vertically.
            if (timeToX) {
                x = MathUtil.interpolate(plotRight, plotLeft, eased, plotLeft);
                y = MathUtil.interpolate(plotBottom, plotTop, time, plotTop);
            } else {
                x = MathUtil.interpolate(plotRight, plotLeft, time, plotLeft);
                // Screen y grows downward, so eased 0 lies on the bottom edge and 1 on the top
                // edge; values outside [0, 1] are drawn beyond the plot.
                y = plotBottom - (plotBottom - plotTop) * eased;
            }

            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }

        canvas.drawPath(path, strokePaint);
    }

    /**
     * Reads this view's own field, not View's built-in selected state.
     */
    @Override
    public final boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        // super.setSelected is never called, so View's own selected state and drawable state stay
        // unchanged.
        if (this.selected == selected) {
            return;
        }

        this.selected = selected;
        invalidate();
    }
}
