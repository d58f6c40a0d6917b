package panel;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The stroke-width bar's track: a wedge that grows from a point at the left to a round end of the
 * given radius at the right, so the bar shows the width it sets.
 */
public class RingDrawable extends Drawable {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final float mRadius;

    public RingDrawable(int color, float radius) {
        mPaint.setColor(color);
        mRadius = radius;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float cy = b.exactCenterY();
        float r = Math.min(mRadius, b.height() / 2f);
        float endX = b.right - r;
        mPath.reset();
        mPath.moveTo(b.left, cy);
        mPath.lineTo(endX, cy - r);
        mPath.lineTo(endX, cy + r);
        mPath.close();
        canvas.drawPath(mPath, mPaint);
        canvas.drawCircle(endX, cy, r, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
