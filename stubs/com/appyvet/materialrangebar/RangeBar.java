// Stand-in for MaterialRangeBar (com.appyvet:materialrangebar), which is not served: a working horizontal range bar with two pins snapping to ticks, with the members the app calls.
package com.appyvet.materialrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private static final int BAR_COLOR = Color.parseColor("#cccccc");
    private static final int CONNECTING_COLOR = Color.parseColor("#1c5ea3");

    private float mTickStart = 1;
    private float mTickEnd = 5;
    private float mTickInterval = 1;
    private int mTickCount = 5;

    private int mLeftIndex = 0;
    private int mRightIndex = 4;

    private OnRangeBarChangeListener mListener;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mPinRadius;
    private final float mBarHeight;

    /** -1 when no pin is dragged, 0 for the left pin, 1 for the right one. */
    private int mDraggedPin = -1;

    public RangeBar(Context context) {
        this(context, null);
    }

    /**
     * Only View's own attributes are read; the library's custom XML attributes, such as tick
     * start, end and interval, are ignored here, so layouts must set them in code.
     */
    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPinRadius = dp(14);
        mBarHeight = dp(4);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(dp(11));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float left() {
        return getPaddingLeft() + mPinRadius;
    }

    private float right() {
        return Math.max(left(), getWidth() - getPaddingRight() - mPinRadius);
    }

    private float tickX(int index) {
        if (mTickCount <= 1) {
            return left();
        }
        return left() + (right() - left()) * index / (mTickCount - 1);
    }

    private int nearestIndex(float x) {
        if (mTickCount <= 1) {
            return 0;
        }
        int index = Math.round((x - left()) / (right() - left()) * (mTickCount - 1));
        return Math.max(0, Math.min(mTickCount - 1, index));
    }

    private int indexOfValue(float value) {
        return Math.round((value - mTickStart) / mTickInterval);
    }

    private String getPinValue(int index) {
        float value = mTickStart + index * mTickInterval;
        if (value == Math.round(value)) {
            return String.valueOf(Math.round(value));
        }
        return String.valueOf(value);
    }

    private void updateTickCount() {
        int count = (int) ((mTickEnd - mTickStart) / mTickInterval) + 1;
        int old = mTickCount;
        mTickCount = Math.max(1, count);
        if (old != mTickCount) {
            // a new number of ticks puts the pins at both ends
            mLeftIndex = 0;
            mRightIndex = mTickCount - 1;
            notifyListener();
        }
        invalidate();
    }

    private void notifyListener() {
        if (mListener != null) {
            mListener.onRangeChangeListener(this, mLeftIndex, mRightIndex,
                    getPinValue(mLeftIndex), getPinValue(mRightIndex));
        }
    }

    public int getLeftIndex() {
        return mLeftIndex;
    }

    public int getRightIndex() {
        return mRightIndex;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredHeight = (int) (mPinRadius * 3) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        mPaint.setStrokeWidth(mBarHeight);
        mPaint.setColor(BAR_COLOR);
        canvas.drawLine(left(), y, right(), y, mPaint);
        for (int i = 0; i < mTickCount; i++) {
            canvas.drawCircle(tickX(i), y, mBarHeight, mPaint);
        }

        mPaint.setColor(isEnabled() ? CONNECTING_COLOR : Color.LTGRAY);
        canvas.drawLine(tickX(mLeftIndex), y, tickX(mRightIndex), y, mPaint);
        float textOffset = -(mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        for (int index : new int[] {mLeftIndex, mRightIndex}) {
            float x = tickX(index);
            canvas.drawCircle(x, y, mPinRadius, mPaint);
            canvas.drawText(getPinValue(index), x, y + textOffset, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                getParent().requestDisallowInterceptTouchEvent(true);
                float x = event.getX();
                float dLeft = Math.abs(tickX(mLeftIndex) - x);
                float dRight = Math.abs(tickX(mRightIndex) - x);
                if (dLeft == dRight) {
                    mDraggedPin = x > tickX(mRightIndex) ? 1 : 0;
                } else {
                    mDraggedPin = dLeft < dRight ? 0 : 1;
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mDraggedPin == -1) {
                    return true;
                }
                int index = nearestIndex(event.getX());
                int l = mLeftIndex;
                int r = mRightIndex;
                if (mDraggedPin == 0) {
                    l = Math.min(index, mRightIndex);
                } else {
                    r = Math.max(index, mLeftIndex);
                }
                if (l != mLeftIndex || r != mRightIndex) {
                    mLeftIndex = l;
                    mRightIndex = r;
                    invalidate();
                    notifyListener();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                mDraggedPin = -1;
                return true;
            default:
                return true;
        }
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListener = listener;
    }

    /**
     * Puts the pins on the ticks holding these values.
     *
     * @throws IllegalArgumentException when a value lies outside the ticks
     */
    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        int l = Math.min(indexOfValue(leftPinValue), indexOfValue(rightPinValue));
        int r = Math.max(indexOfValue(leftPinValue), indexOfValue(rightPinValue));
        if (l < 0 || r >= mTickCount) {
            throw new IllegalArgumentException("Pins " + leftPinValue + ", " + rightPinValue
                    + " are out of " + mTickStart + ".." + mTickEnd);
        }
        mLeftIndex = l;
        mRightIndex = r;
        notifyListener();
        invalidate();
    }

    public void setTickEnd(float tickEnd) {
        mTickEnd = Math.max(mTickStart, tickEnd);
        updateTickCount();
    }

    public void setTickInterval(float tickInterval) {
        if (tickInterval > 0) {
            mTickInterval = tickInterval;
            updateTickCount();
        }
    }

    public void setTickStart(float tickStart) {
        mTickStart = tickStart;
        if (mTickEnd < mTickStart) {
            mTickEnd = mTickStart;
        }
        updateTickCount();
    }
}
