/*
 * Wraps another drawable and passes size, bounds, alpha and colour filter through to it, painting
 * a white dot over it when filled is set. A caller that changes filled has to invalidate the
 * drawable before the dot appears or disappears.
 */
package editorui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A tool icon that marks a filled tool with a solid dot in its lower right corner.
 */
public class ToolIconDrawable extends Drawable {
    private final Drawable mIcon;
    private final float mDotRadius;
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public boolean filled;

    public ToolIconDrawable(Drawable icon, float density) {
        mIcon = icon;
        // The radius scales with screen density: 3 pixels at density 1, 9 at density 3.
        mDotRadius = 3f * density;
        mDotPaint.setColor(0xFFFFFFFF);
    }

    @Override
    public int getIntrinsicWidth() {
        return mIcon.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mIcon.getIntrinsicHeight();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mIcon.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        mIcon.draw(canvas);
        if (filled) {
            Rect b = getBounds();
            // The centre sits one radius in from the right and bottom edges, so the dot touches
            // those edges without crossing the bounds.
            canvas.drawCircle(b.right - mDotRadius, b.bottom - mDotRadius, mDotRadius, mDotPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mIcon.setAlpha(alpha);
        mDotPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mIcon.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
