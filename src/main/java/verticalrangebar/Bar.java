package verticalrangebar;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The track of a VerticalRangeBar: a vertical line split into equal tick segments, tick 0 at the
 * bottom. Each segment can be tinted through an IBgStyle.
 */
public class Bar {

    /**
     * Colours the segments of the bar. color(int) takes a tick index, color(String) a label
     * (e.g. a background name) for callers that show the same colours elsewhere; isSelected marks
     * ticks drawn highlighted.
     */
    public interface IBgStyle {
        int color(int index);

        int color(String label);

        boolean isSelected(int index);
    }

    private static final int UNSELECTED_ALPHA = 90;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final float mX;
    private final float mTop;
    private final float mBottom;
    private final int mNumTicks;
    private final float mTickDistance;
    private final float mWidth;

    /**
     * @param x        horizontal centre of the bar
     * @param top      y of the last tick
     * @param bottom   y of tick 0
     * @param numTicks number of ticks, at least 1
     * @param width    width of the bar
     */
    Bar(float x, float top, float bottom, int numTicks, float width) {
        mX = x;
        mTop = top;
        mBottom = bottom;
        mNumTicks = Math.max(1, numTicks);
        mTickDistance = mNumTicks > 1 ? (bottom - top) / (mNumTicks - 1) : 0;
        mWidth = width;
    }

    int getNumTicks() {
        return mNumTicks;
    }

    float getTickY(int index) {
        return mBottom - index * mTickDistance;
    }

    /**
     * Index of the tick nearest to y, kept within the bar.
     */
    int getNearestTickIndex(float y) {
        if (mTickDistance == 0) {
            return 0;
        }
        int index = Math.round((mBottom - y) / mTickDistance);
        return Math.max(0, Math.min(mNumTicks - 1, index));
    }

    void draw(Canvas canvas, IBgStyle style, int defaultColor, boolean enabled) {
        mPaint.setStyle(Paint.Style.FILL);
        float half = mWidth / 2f;

        if (style == null || !enabled || mNumTicks == 1) {
            mPaint.setColor(enabled ? defaultColor : Color.LTGRAY);
            mPaint.setAlpha(UNSELECTED_ALPHA);
            canvas.drawRect(mX - half, mTop, mX + half, mBottom, mPaint);
            return;
        }

        // Each tick owns the segment from halfway to its lower neighbour to halfway to the upper.
        for (int i = 0; i < mNumTicks; i++) {
            float y = getTickY(i);
            float segBottom = i == 0 ? y : y + mTickDistance / 2f;
            float segTop = i == mNumTicks - 1 ? y : y - mTickDistance / 2f;
            boolean selected = style.isSelected(i);
            mPaint.setColor(style.color(i));
            mPaint.setAlpha(selected ? 255 : UNSELECTED_ALPHA);
            float w = selected ? half * 1.6f : half;
            canvas.drawRect(mX - w, segTop, mX + w, segBottom, mPaint);
        }
    }
}
