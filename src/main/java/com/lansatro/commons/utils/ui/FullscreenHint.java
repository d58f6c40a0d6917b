package com.lansatro.commons.utils.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A hint over the whole screen: the screen is dimmed except for a circle around the point the
 * hint is about, and a bubble next to it holds the text, an optional picture and a "do not show"
 * button. A tap anywhere hides the hint.
 */
public class FullscreenHint extends FrameLayout {

    private static final int DIM_COLOR = 0xB0000000;
    private static final int BUBBLE_COLOR = Color.parseColor("#1c5ea3");

    public TextView mDoNotShow;

    private final LinearLayout mBubble;
    private final TextView mText;
    private final ImageView mPicture;

    private final Paint mDimPaint = new Paint();
    private final Paint mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The point of interest in screen coordinates, and in this view's coordinates; null when
     * there is none.
     */
    private int[] mScreenTarget;
    private float[] mTarget;
    private final float mHoleRadius;

    /**
     * Tag put on the anchor while a tap on the lit circle is passed to it, so its click handler
     * can tell such a tap from an ordinary one.
     */
    public static final String PASSED_FROM_HINT = "passed_from_hint";

    private View mAnchor;
    private float mDownX, mDownY;

    public FullscreenHint(Context context) {
        this(context, null);
    }

    public FullscreenHint(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        // the hole is cut out of the dimmed layer
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        mHoleRadius = dp(40);
        mDimPaint.setColor(DIM_COLOR);
        mHolePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mRingPaint.setColor(Color.WHITE);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(dp(3));

        int pad = (int) dp(12);
        mBubble = new LinearLayout(context);
        mBubble.setOrientation(LinearLayout.VERTICAL);
        mBubble.setGravity(Gravity.CENTER_HORIZONTAL);
        mBubble.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(BUBBLE_COLOR);
        bg.setCornerRadius(dp(8));
        mBubble.setBackground(bg);

        mPicture = new ImageView(context);
        mPicture.setVisibility(GONE);
        mBubble.addView(mPicture, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        mText = new TextView(context);
        mText.setTextColor(Color.WHITE);
        mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mText.setGravity(Gravity.CENTER);
        mBubble.addView(mText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        mDoNotShow = new TextView(context);
        mDoNotShow.setTextColor(Color.LTGRAY);
        mDoNotShow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mDoNotShow.setPadding(0, pad, 0, 0);
        mBubble.addView(mDoNotShow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                (int) dp(280), LayoutParams.WRAP_CONTENT);
        addView(mBubble, lp);

        setClickable(true);
        setOnClickListener(v -> onTapped());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Any tap hides the hint; a tap on the lit circle around an anchor view also clicks that view.
     */
    private void onTapped() {
        View anchor = mAnchor;
        boolean onTarget = anchor != null && mTarget != null
                && Math.hypot(mDownX - mTarget[0], mDownY - mTarget[1]) <= mHoleRadius;
        hide();
        if (onTarget) {
            Object tag = anchor.getTag();
            anchor.setTag(PASSED_FROM_HINT);
            anchor.performClick();
            if (PASSED_FROM_HINT.equals(anchor.getTag())) {
                anchor.setTag(tag);
            }
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Puts the bubble under the target when the target is in the upper half, above it otherwise,
     * centred on it and kept inside the view.
     */
    private void placeBubble() {
        if (mScreenTarget != null) {
            int[] own = new int[2];
            getLocationOnScreen(own);
            mTarget = new float[] {mScreenTarget[0] - own[0], mScreenTarget[1] - own[1]};
        }
        float bw = mBubble.getWidth();
        float bh = mBubble.getHeight();
        float x;
        float y;
        if (mTarget == null) {
            x = (getWidth() - bw) / 2f;
            y = (getHeight() - bh) / 2f;
        } else {
            x = mTarget[0] - bw / 2f;
            y = mTarget[1] < getHeight() / 2f
                    ? mTarget[1] + mHoleRadius + dp(8)
                    : mTarget[1] - mHoleRadius - dp(8) - bh;
        }
        x = Math.max(0, Math.min(x, getWidth() - bw));
        y = Math.max(0, Math.min(y, getHeight() - bh));
        mBubble.setTranslationX(x);
        mBubble.setTranslationY(y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), mDimPaint);
        if (mTarget != null) {
            canvas.drawCircle(mTarget[0], mTarget[1], mHoleRadius, mHolePaint);
            canvas.drawCircle(mTarget[0], mTarget[1], mHoleRadius, mRingPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeBubble();
    }

    /**
     * @param text    the hint text
     * @param picture drawable resource shown above the text, 0 for none
     */
    public void setContent(String text, int picture) {
        mText.setText(text);
        if (picture == 0) {
            mPicture.setVisibility(GONE);
        } else {
            mPicture.setImageResource(picture);
            mPicture.setVisibility(VISIBLE);
        }
    }

    /**
     * Shows the hint about the centre of the anchor view.
     */
    public void show(View anchor) {
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        loc[0] += anchor.getWidth() / 2;
        loc[1] += anchor.getHeight() / 2;
        show(loc);
        mAnchor = anchor;
    }

    /**
     * Shows the hint about a point given in screen coordinates.
     */
    public void show(int[] screenLocation) {
        mScreenTarget = screenLocation.clone();
        mAnchor = null;
        setVisibility(VISIBLE);
        bringToFront();
        requestLayout();
        post(() -> {
            placeBubble();
            invalidate();
        });
    }

    public void hide() {
        setVisibility(GONE);
        mScreenTarget = null;
        mTarget = null;
        mAnchor = null;
    }
}
