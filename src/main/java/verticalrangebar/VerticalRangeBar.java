/*
 * Draws a vertical two-pin range slider and turns touches into pin moves. The tick count comes
 * from start, end and interval, and the two pins are tick indices kept so that 0 <= left <= right
 * < count. Every draw and every touch builds a new Bar from the current size and padding, and that
 * Bar maps indices to y and y back to the nearest index. A touch down picks the nearer pin, each
 * move snaps it to a tick without letting it pass the other pin, and up or cancel ends the drag.
 * The listener hears about index changes and about the start and end of each touch.
 */
package verticalrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import javax.annotation.Nullable;

/**
 * A vertical range bar: ticks from tickStart to tickEnd, tick index 0 at the bottom, and two pins
 * (left = lower index, right = higher index) dragged along the ticks. Pins show their tick value
 * through the formatter.
 */
public class VerticalRangeBar extends View {

    /**
     * Listener calls come from notifyListener with the raw values from getPinValue, so the
     * formatter never changes them.
     */
    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(VerticalRangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);

        /**
         * Called on ACTION_DOWN, once per touch and not on each move.
         */
        void onTouchStarted(VerticalRangeBar rangeBar);

        /**
         * Called on ACTION_UP and ACTION_CANCEL.
         */
        void onTouchEnded(VerticalRangeBar rangeBar);
    }

    /**
     * Receives the text from getPinValue and returns the label drawn inside the pin; it is used
     * only when drawing.
     */
    public interface IRangeBarFormatter {
        String format(String value);
    }

    private static final int DEFAULT_COLOR = Color.parseColor("#1c5ea3");
    private static final int DISABLED_COLOR = Color.LTGRAY;

    /**
     * Run by the gesture detector on a double tap; when it is null the tap does nothing.
     */
    public Runnable mOnDoubleTapRunnable;

    /**
     * The defaults 0..5 with step 1 give six ticks, matching mTickCount; the setters keep these
     * four in step through updateTickCount.
     */
    private float mTickStart = 0;
    private float mTickEnd = 5;
    private float mTickInterval = 1;
    private int mTickCount = 6;

    /**
     * By default the pins span the whole range, ticks 0 and 5.
     */
    private int mLeftIndex = 0;
    private int mRightIndex = 5;

    /**
     * Separate from View.isEnabled: false draws the bar and pins grey, and touches are ignored.
     */
    private boolean mRangeBarEnabled = true;

    /**
     * When null, the bar is drawn in one colour.
     */
    @Nullable
    private Bar.IBgStyle mBgStyle;
    @Nullable
    private IRangeBarFormatter mFormatter;
    @Nullable
    private OnRangeBarChangeListener mListener;

    private final Paint mPinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixel sizes, converted from dp once in the constructor.
     */
    private final float mPinRadius;
    private final float mBarWidth;
    private final int mDefaultWidth;

    /**
     * Only the double tap is handled; every touch event is fed to it.
     */
    private final GestureDetector mGestureDetector;

    /**
     * -1 when no pin is dragged, 0 for the left pin, 1 for the right one.
     */
    private int mDraggedPin = -1;

    public VerticalRangeBar(Context context) {
        this(context, null);
    }

    public VerticalRangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The pin radius also insets the bar's top and bottom in makeBar, so a pin on an end tick
        // stays inside the padding.
        mPinRadius = dp(14);
        mBarWidth = dp(6);
        mDefaultWidth = (int) dp(48);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(dp(11));
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mOnDoubleTapRunnable != null) {
                    mOnDoubleTapRunnable.run();
                }
                return true;
            }
        });
    }

    /**
     * Converts dp to pixels with the current display metrics, so it is only called after super has
     * set up the resources.
     */
    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Built fresh for each draw and touch so it follows the current size. With height 200, no
     * padding and a pin radius of 20 px, top is 20 and bottom is 180; six ticks are then 32 px
     * apart. The max keeps bottom from rising above top when the view is shorter than two radii,
     * and all ticks then share one y.
     */
    private Bar makeBar() {
        float top = getPaddingTop() + mPinRadius;
        float bottom = Math.max(top, getHeight() - getPaddingBottom() - mPinRadius);
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        return new Bar(x, top, bottom, mTickCount, mBarWidth);
    }

    /**
     * The division is truncated: 0..5 with step 2 gives (int) 2.5 + 1 = 3 ticks (0, 2, 4), so the
     * end value need not be a tick. Afterwards the left pin is clamped into 0..count-1 and the
     * right into left..count-1. The listener is not notified here.
     */
    private void updateTickCount() {
        int count = (int) ((mTickEnd - mTickStart) / mTickInterval) + 1;
        mTickCount = Math.max(1, count);
        mLeftIndex = Math.max(0, Math.min(mLeftIndex, mTickCount - 1));
        mRightIndex = Math.max(mLeftIndex, Math.min(mRightIndex, mTickCount - 1));
        invalidate();
    }

    /**
     * A whole value is printed without decimals, so 2.0 shows as "2" while 2.5 stays "2.5".
     */
    private String getPinValue(int index) {
        float value = mTickStart + index * mTickInterval;
        if (value == Math.round(value)) {
            return String.valueOf(Math.round(value));
        }
        return String.valueOf(value);
    }

    /**
     * Called after a drag move and from setRangePinsByIndices, but not when the tick settings
     * clamp the pins.
     */
    private void notifyListener() {
        if (mListener != null) {
            mListener.onRangeChangeListener(this, mLeftIndex, mRightIndex,
                    getPinValue(mLeftIndex), getPinValue(mRightIndex));
        }
    }

    private void drawPin(Canvas canvas, float x, float y, int index) {
        mPinPaint.setColor(mRangeBarEnabled ? DEFAULT_COLOR : DISABLED_COLOR);
        canvas.drawCircle(x, y, mPinRadius, mPinPaint);
        String label = getPinValue(index);
        if (mFormatter != null) {
            label = mFormatter.format(label);
        }
        // ascent is negative, so shifting the baseline by half of (descent + ascent) centres the
        // text on y.
        float textY = y - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(label, x, textY, mTextPaint);
    }

    public Bar.IBgStyle getBgStyle() {
        return mBgStyle;
    }

    public int getLeftIndex() {
        return mLeftIndex;
    }

    public int getRightIndex() {
        return mRightIndex;
    }

    /**
     * When both pins share a tick only one circle and label are drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Bar bar = makeBar();
        bar.draw(canvas, mBgStyle, DEFAULT_COLOR, mRangeBarEnabled);
        // Uses the same centre x that makeBar gives the bar.
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        drawPin(canvas, x, bar.getTickY(mLeftIndex), mLeftIndex);
        if (mRightIndex != mLeftIndex) {
            drawPin(canvas, x, bar.getTickY(mRightIndex), mRightIndex);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width asks for 48 dp plus padding. The height uses the spec size in both EXACTLY and
        // AT_MOST modes; only an UNSPECIFIED spec gets one pin diameter per tick, which is 12
        // radii for six ticks.
        int width = resolveSize(mDefaultWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (mPinRadius * 2 * mTickCount) : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the whole gesture unconsumed while disabled.
        if (!isEnabled() || !mRangeBarEnabled) {
            return false;
        }

        mGestureDetector.onTouchEvent(event);
        Bar bar = makeBar();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Keeps a parent such as a scroll container from taking the gesture mid-drag; this
                // is undone on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                float y = event.getY();
                float dLeft = Math.abs(bar.getTickY(mLeftIndex) - y);
                // The nearer pin wins. A tie happens when both pins share a tick or the touch is
                // exactly midway; in the midway case y is below the right pin, so the left pin is
                // taken.
                float dRight = Math.abs(bar.getTickY(mRightIndex) - y);
                // With both pins on one tick, a touch above them takes the right (upper) pin.
                if (dLeft == dRight) {
                    mDraggedPin = y < bar.getTickY(mRightIndex) ? 1 : 0;
                } else {
                    mDraggedPin = dLeft < dRight ? 0 : 1;
                }
                if (mListener != null) {
                    mListener.onTouchStarted(this);
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // A move without a picked pin is still consumed.
                if (mDraggedPin == -1) {
                    return true;
                }
                // The nearest tick is clamped into the bar, and the dragged pin may meet the other
                // pin but not pass it. With the right pin at 3, dragging the left pin to 5 leaves
                // it at 3.
                int index = bar.getNearestTickIndex(event.getY());
                int left = mLeftIndex;
                int right = mRightIndex;
                if (mDraggedPin == 0) {
                    left = Math.min(index, mRightIndex);
                } else {
                    right = Math.max(index, mLeftIndex);
                }
                // Redraws and notifies only when an index really changes, so small moves within
                // one tick send nothing.
                if (left != mLeftIndex || right != mRightIndex) {
                    mLeftIndex = left;
                    mRightIndex = right;
                    invalidate();
                    notifyListener();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                mDraggedPin = -1;
                if (mListener != null) {
                    mListener.onTouchEnded(this);
                }
                return true;
            // Other actions, such as extra pointers, are consumed and change nothing.
            default:
                return true;
        }
    }

    public void setBgStyle(Bar.IBgStyle bgStyle) {
        mBgStyle = bgStyle;
        invalidate();
    }

    public void setFormatter(IRangeBarFormatter formatter) {
        mFormatter = formatter;
        invalidate();
    }

    /**
     * Setting the listener does not report the current range.
     */
    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListener = listener;
    }

    /**
     * Changing this does not move the pins or notify the listener.
     */
    public void setRangeBarEnabled(boolean enabled) {
        mRangeBarEnabled = enabled;
        invalidate();
    }

    /**
     * Puts the pins on the given tick indices and reports the range to the listener.
     *
     * @throws IllegalArgumentException when an index is outside the ticks or left is above right
     */
    public void setRangePinsByIndices(int leftPinIndex, int rightPinIndex) {
        if (leftPinIndex < 0 || rightPinIndex >= mTickCount || leftPinIndex > rightPinIndex) {
            throw new IllegalArgumentException("Pins " + leftPinIndex + ", " + rightPinIndex
                    + " are out of 0.." + (mTickCount - 1));
        }
        mLeftIndex = leftPinIndex;
        mRightIndex = rightPinIndex;
        // The listener is notified even when the indices are unchanged.
        notifyListener();
        invalidate();
    }

    public void setTickEnd(float tickEnd) {
        // An end below the start is raised to the start, which leaves a single tick.
        mTickEnd = Math.max(mTickStart, tickEnd);
        updateTickCount();
    }

    public void setTickInterval(float tickInterval) {
        // A zero or negative interval is ignored, which keeps the division in updateTickCount well
        // defined.
        if (tickInterval > 0) {
            mTickInterval = tickInterval;
            updateTickCount();
        }
    }

    public void setTickStart(float tickStart) {
        mTickStart = tickStart;
        // A start above the end pulls the end up with it.
        if (mTickEnd < mTickStart) {
            mTickEnd = mTickStart;
        }
        updateTickCount();
    }
}
