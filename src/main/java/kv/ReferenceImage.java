package kv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A picture shown faintly under the document, placed so that its offset point lies on the bone
 * anchor.
 */
public class ReferenceImage {

    public final Bitmap bitmap;
    public final float offsetX;
    public final float offsetY;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public ReferenceImage(Bitmap bitmap, float offsetX, float offsetY) {
        this.bitmap = bitmap;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        mPaint.setAlpha(96);
    }

    /**
     * Draws with the canvas origin at the anchor.
     */
    public void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, -offsetX, -offsetY, mPaint);
    }
}
