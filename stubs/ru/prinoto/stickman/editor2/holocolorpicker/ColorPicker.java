// Stand-in for HoloColorPicker's ColorPicker (com.larswerkman:HoloColorPicker), which is not served: a hue ring with the chosen colour in its centre; tapping the centre selects the colour.
package ru.prinoto.stickman.editor2.holocolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Unlike HoloColorPicker, the centre shows only the current colour, with no old-colour half. A
 * press that starts and ends inside the centre reports onColorSelected, and dragging on the ring
 * sets the hue. No opacity bar can be added, so alpha changes only through setColor.
 */
public class ColorPicker extends View {

    /**
     * Takes a second argument, field, which HoloColorPicker's onColorChanged(int color) lacks.
     * Every call to changed passes it through.
     */
    public interface OnColorChangedListener {
        /**
         * field tells which control changed the colour: one of the FIELD_* constants.
         */
        void onColorChanged(int color, int field);
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    public static final int FIELD_SET = 0;
    public static final int FIELD_HUE = 1;
    public static final int FIELD_BAR = 2;

    private static final int[] HUES = {
            0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000
    };

    final float[] mHsv = new float[]{0f, 1f, 1f};
    private int mAlpha = 0xFF;

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private SVBar mSVBar;
    private ValueBar mValueBar;
    private SaturationBar mSaturationBar;

    private OnColorChangedListener mChangedListener;
    private OnColorSelectedListener mSelectedListener;

    private boolean mTrackingRing;
    private boolean mTrackingCenter;

    public ColorPicker(Context context) {
        super(context);
        init();
    }

    /**
     * attrs reach only View. The ring's radius and thickness come from the view's size, not from
     * HoloColorPicker's colour-wheel attributes.
     */
    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mRingPaint.setStyle(Paint.Style.STROKE);
        mMarkerPaint.setStyle(Paint.Style.STROKE);
        mMarkerPaint.setColor(Color.WHITE);
        mMarkerPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void addSVBar(SVBar bar) {
        mSVBar = bar;
        bar.mPicker = this;
        bar.invalidate();
    }

    public void addValueBar(ValueBar bar) {
        mValueBar = bar;
        bar.mPicker = this;
        bar.invalidate();
    }

    public void addSaturationBar(SaturationBar bar) {
        mSaturationBar = bar;
        bar.mPicker = this;
        bar.invalidate();
    }

    public void setOnColorChangedListener(OnColorChangedListener l) {
        mChangedListener = l;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener l) {
        mSelectedListener = l;
    }

    public int getColor() {
        return Color.HSVToColor(mAlpha, mHsv);
    }

    public void setColor(int color) {
        mAlpha = Color.alpha(color);
        Color.colorToHSV(color, mHsv);
        changed(FIELD_SET);
    }

    /**
     * Called by the bars and the ring after mHsv changed.
     */
    void changed(int field) {
        invalidate();
        for (View bar : new View[]{mSVBar, mValueBar, mSaturationBar}) {
            if (bar != null) {
                bar.invalidate();
            }
        }
        if (mChangedListener != null) {
            mChangedListener.onColorChanged(getColor(), field);
        }
    }

    private float ringWidth() {
        return Math.min(getWidth(), getHeight()) * 0.12f;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f - ringWidth() / 2f - 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int def = (int) (240 * getResources().getDisplayMetrics().density);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            w = def;
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            h = Math.min(w, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(h, def) : def);
        }
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = radius();
        mRingPaint.setStrokeWidth(ringWidth());
        mRingPaint.setShader(new SweepGradient(cx, cy, HUES, null));
        canvas.drawCircle(cx, cy, r, mRingPaint);

        mCenterPaint.setColor(getColor());
        canvas.drawCircle(cx, cy, r * 0.55f, mCenterPaint);

        // marker at the hue; hue goes counter-clockwise from the x axis
        double angle = Math.toRadians(-mHsv[0]);
        float mx = cx + (float) Math.cos(angle) * r;
        float my = cy + (float) Math.sin(angle) * r;
        canvas.drawCircle(mx, my, ringWidth() / 2f, mMarkerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        float dist = (float) Math.hypot(dx, dy);
        float r = radius();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTrackingCenter = dist < r * 0.55f;
                mTrackingRing = !mTrackingCenter && dist > r - ringWidth() && dist < r + ringWidth();
                if (mTrackingRing) {
                    setHue(dx, dy);
                }
                return mTrackingCenter || mTrackingRing;
            case MotionEvent.ACTION_MOVE:
                if (mTrackingRing) {
                    setHue(dx, dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mTrackingCenter && dist < r * 0.55f && mSelectedListener != null) {
                    mSelectedListener.onColorSelected(getColor());
                }
                mTrackingCenter = false;
                mTrackingRing = false;
                return true;
            default:
                return true;
        }
    }

    private void setHue(float dx, float dy) {
        float deg = (float) Math.toDegrees(Math.atan2(-dy, dx));
        if (deg < 0) {
            deg += 360;
        }
        mHsv[0] = deg;
        changed(FIELD_HUE);
    }
}
