/*
 * Draws a horizontally scrollable strip of vertical bars, one per grid point, over a dark shade.
 * It highlights the gap between the selected bar and the next one, and prints that step's speed as
 * a percentage below the strip. setGrid turns the grid into line segments using the current view
 * height, and hlIndex shifts the strip so the selected bar sits at the horizontal centre. onDraw
 * reads both results, and every touch is consumed.
 */
package ru.prinoto.stickman.features.effects.varspeed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.StaticContextHolder;

import java.util.Locale;

public class Bars extends ImageView {
    private static final String mStringFormat = StaticContextHolder.mCtx.getString(R.string.varspeed_text);

    public static final float SPAN = 50;
    /**
     * Flat segment list for Canvas.drawLines, with four floats per bar: x, 0, x, height.
     */
    private float[] mVBars;
    public int mHlFrameIndex = -1;
    private Paint mPaint = new Paint();

    private static final int BG_SHADE = Color.parseColor("#55111111");

    static class GridPoint {
        int index;
        float barX;
        /**
         * Speed between this point and the next one
         */
        float speed;
    }

    public GridPoint[] mGrid;

    public Bars(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(3);
        mPaint.setTextSize(26);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public GridPoint[] getGrid() {
        return mGrid;
    }

    /**
     * Highlight bar
     * @return shift value
     */
    public float hlIndex(int index) {
        mHlFrameIndex = index;
        if (mGrid == null) {
            return 0;
        } else {
            // Bar spacing is taken from the first two points, so at least two are needed. Example:
            // width 400, index 3 and span 50 give X_OFFSET 200 - 150 = 50.
            float span = mGrid[1].barX - mGrid[0].barX;
            float prevOffset = X_OFFSET;
            X_OFFSET = ((float) getWidth() / 2f) - ((float)index * span);
            return X_OFFSET - prevOffset;
        }
    }
    public float X_OFFSET = 0;

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(X_OFFSET, 0);
        canvas.drawColor(BG_SHADE);

        int height = ScrProps.scale(60);
        // Clips only vertically, to a band ScrProps.scale(60) tall centred in the view; the
        // horizontal limits are unbounded so the translation does not cut bars off.
        canvas.clipRect(-Integer.MAX_VALUE, (getHeight() / 2) - (height / 2), Integer.MAX_VALUE, (getHeight() / 2) + (height / 2));

        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(4);
        if (mVBars != null) {
            canvas.drawLines(mVBars, mPaint);
        }

        mPaint.setStyle(Paint.Style.FILL);
        // The rectangle runs from the top of bar i (floats 4i and 4i+1) to the bottom of bar i+1
        // (floats 4i+6 and 4i+7), so the last bar, which has no neighbour, is never highlighted.
        if (mHlFrameIndex != -1 && (mHlFrameIndex * 4 + 7) < mVBars.length) {
            canvas.drawRect(mVBars[mHlFrameIndex * 4], mVBars[mHlFrameIndex * 4 + 1],
                    mVBars[mHlFrameIndex * 4 + 6], mVBars[mHlFrameIndex * 4 + 7],
                    mPaint);
        }

        String text = "";
        if (mGrid != null && mHlFrameIndex > -1 && mHlFrameIndex < mGrid.length) {
            GridPoint hlpoint = mGrid[mHlFrameIndex];
            // Speed is shown inverted as a percentage: a stored 2 shows 50 and a stored 0.5 shows
            // 200.
            int speed = (int) ((1f / hlpoint.speed) * 100);
            text = String.format(Locale.getDefault(), mStringFormat, (mHlFrameIndex + 1),(mHlFrameIndex + 2),speed) + "%";
        }

        float widthPoint = mPaint.measureText(text);
        // Restoring before the text is drawn keeps the label at the view centre instead of
        // scrolling with the bars.
        canvas.restore();
        mPaint.setTextSize(40);
        mPaint.setAlpha(128);
        canvas.drawText(text, centerX() - (widthPoint / 2), ((getHeight() * 3) / 4f) + 100, mPaint);
    }

    public int centerX() {
        return getWidth() / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void setGrid(GridPoint[] grid) {
        mGrid = grid;
        mVBars = new float[grid.length * 4];
        for (int i = 0; i < mGrid.length; i++) {
            mVBars[i * 4] = grid[i].barX;
            mVBars[i * 4 + 1] = 0;
            mVBars[i * 4 + 2] = grid[i].barX;
            // Bar height is read at call time, so the view must already be laid out.
            mVBars[i * 4 + 3] = getHeight();
        }
        invalidate();
    }
}
