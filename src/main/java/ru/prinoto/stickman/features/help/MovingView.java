package ru.prinoto.stickman.features.help;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The picture of an intro tutorial page. It slides out with the page: delta runs from 0 (page
 * shown) to 1 (page gone).
 */
public class MovingView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String mPageName;
    private float mDelta;

    private MovingView(Context context, String pageName) {
        super(context);
        mPageName = pageName;
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(8);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public static MovingView getInstance(Context context, String pageName) {
        return new MovingView(context, pageName);
    }

    public void onPositionChanged(float delta) {
        mDelta = delta;
        invalidate();
    }

    /** A stickman that walks off to the left as the page goes. */
    @Override
    protected void onDraw(Canvas canvas) {
        float h = Math.min(getWidth(), getHeight()) / 3f;
        float cx = getWidth() / 2f - mDelta * getWidth();
        float top = (getHeight() - 2 * h) / 2f;
        float swing = h / 3f * (float) Math.sin(mDelta * Math.PI * 4 + mPageName.length());
        canvas.drawCircle(cx, top + h / 5, h / 5, mPaint);
        canvas.drawLine(cx, top + 2 * h / 5, cx, top + 1.3f * h, mPaint);
        canvas.drawLine(cx, top + 0.6f * h, cx - h / 3 - swing, top + h, mPaint);
        canvas.drawLine(cx, top + 0.6f * h, cx + h / 3 + swing, top + h, mPaint);
        canvas.drawLine(cx, top + 1.3f * h, cx - swing, top + 2 * h, mPaint);
        canvas.drawLine(cx, top + 1.3f * h, cx + swing, top + 2 * h, mPaint);
    }
}
