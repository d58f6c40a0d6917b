// Part of the stand-in for HoloColorPicker (not served): common horizontal bar that edits one aspect of the picker's colour.
package ru.prinoto.stickman.editor2.holocolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Always drawn horizontally and sized by onMeasure alone. The attributes that HoloColorPicker's
 * bars read from XML, such as bar length, thickness and orientation, reach only View here and
 * change nothing.
 */
abstract class ColorBar extends View {

    ColorPicker mPicker;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    ColorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMarkerPaint.setStyle(Paint.Style.STROKE);
        mMarkerPaint.setColor(Color.WHITE);
        mMarkerPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    /**
     * Colours along the bar, left to right, for the given hsv.
     */
    abstract int[] colors(float[] hsv);

    /**
     * Marker position 0..1 for the given hsv.
     */
    abstract float position(float[] hsv);

    /**
     * Writes position 0..1 into hsv.
     */
    abstract void apply(float[] hsv, float position);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = (int) (36 * getResources().getDisplayMetrics().density);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            h = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(w, h);
    }

    private float pad() {
        return getHeight() / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPicker == null) {
            return;
        }
        float pad = pad();
        float left = pad;
        float right = getWidth() - pad;
        float top = getHeight() * 0.3f;
        float bottom = getHeight() * 0.7f;
        mBarPaint.setShader(new LinearGradient(left, 0, right, 0, colors(mPicker.mHsv), null, Shader.TileMode.CLAMP));
        canvas.drawRect(left, top, right, bottom, mBarPaint);
        float x = left + position(mPicker.mHsv) * (right - left);
        canvas.drawCircle(x, getHeight() / 2f, getHeight() * 0.3f, mMarkerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mPicker == null || !isEnabled()) {
            return false;
        }
        float pad = pad();
        float width = getWidth() - 2 * pad;
        if (width <= 0) {
            return true;
        }
        float pos = Math.max(0f, Math.min(1f, (event.getX() - pad) / width));
        apply(mPicker.mHsv, pos);
        mPicker.changed(ColorPicker.FIELD_BAR);
        return true;
    }
}
