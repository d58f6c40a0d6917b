/*
 * Holds a picture floating over a bone paper document and keeps its on-screen handles in step with
 * it. attachTo builds the matrix from bitmap pixels to document coordinates out of offsetX,
 * offsetY, scaleFactor and rotation. updateHandles runs that matrix, then maps the corners, the
 * centre, the top edge's middle and a rotation pivot to screen pixels through the ViewMapper, so
 * it must run again after any of those fields or the view changes.
 */
package kv;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import n4.ViewMapper;

import ou.BonePaperDocument;

/**
 * A picture floating over the document until it is placed: moved, scaled and rotated about its
 * centre. offsetX, offsetY are its centre in document coordinates; handles, centre, edge middle
 * and rotation pivot are kept in screen pixels for the touch code.
 */
public class SelectionLayer {

    public final Bitmap bitmap;
    /**
     * Screen density, so handles keep their size in dp.
     */
    public final float scale;

    public int mode = 1;
    public float offsetX, offsetY;
    public float scaleFactor = 1f;
    public float rotation;
    public float startOffsetX, startOffsetY, startScale, startRotation;
    public float startX, startY;
    public float dragX, dragY, dragDist, dragAngle;

    public final Matrix matrix = new Matrix();
    public final float[] tmp = new float[2];
    public final float[] center = new float[2];
    public final float[] pivot = new float[2];
    public final float[] edgeMid = new float[2];
    public final float[] handles = new float[8];
    private final float[] mCorners = new float[8];

    public final Paint layerPaint2 = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    public final Paint midPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint rotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint handleStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path handlePath = new Path();

    public SelectionLayer(Bitmap bitmap, float centerX, float centerY, float density) {
        this.bitmap = bitmap;
        this.scale = density;
        offsetX = centerX;
        offsetY = centerY;
        midPaint.setStyle(Paint.Style.STROKE);
        midPaint.setColor(0xff4596ff);
        midPaint.setStrokeWidth(1.5f * density);
        rotPaint.setStyle(Paint.Style.STROKE);
        rotPaint.setColor(0xffffffff);
        rotPaint.setStrokeWidth(3.5f * density);
        handleStroke.setStyle(Paint.Style.STROKE);
        handleStroke.setStrokeWidth(2f * density);
    }

    /**
     * Keeps the picture between 8 and twice the largest document side across.
     */
    public static float fittedScale(Bitmap bitmap, float wanted) {
        // The bounds work on the bitmap's sides: the shorter side ends up at least 8 units across,
        // and the longer side at most 2 × MAX_SIDE = 3072. For a 400×200 bitmap min is 8/200 =
        // 0.04 and max is 3072/400 = 7.68, so a wanted 10 gives 7.68.
        float min = 8f / Math.max(1, Math.min(bitmap.getWidth(), bitmap.getHeight()));
        float max = BonePaperDocument.MAX_SIDE * 2f / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Math.max(min, Math.min(max, wanted));
    }

    /**
     * Sets matrix to take bitmap pixels to document coordinates.
     */
    public void attachTo(BonePaperDocument doc) {
        // The order matters: centre the bitmap on the origin, scale, rotate by rotation degrees
        // about that centre, then move the centre to offsetX, offsetY.
        matrix.setTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postScale(scaleFactor, scaleFactor);
        matrix.postRotate(rotation);
        matrix.postTranslate(offsetX, offsetY);
    }

    public void updateHandles(BonePaperDocument doc, ViewMapper vm) {
        attachTo(doc);
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        float[] c = mCorners;
        // Corners go top-left, top-right, bottom-right, bottom-left, so handles[0..3] is always
        // the bitmap's top edge, whatever the rotation.
        c[0] = 0; c[1] = 0; c[2] = w; c[3] = 0; c[4] = w; c[5] = h; c[6] = 0; c[7] = h;
        matrix.mapPoints(c);
        for (int k = 0; k < 8; k += 2) {
            vm.mapPoint(c[k], c[k + 1], tmp);
            handles[k] = tmp[0];
            handles[k + 1] = tmp[1];
        }
        vm.mapPoint(offsetX, offsetY, center);
        edgeMid[0] = (handles[0] + handles[2]) / 2f;
        edgeMid[1] = (handles[1] + handles[3]) / 2f;
        float dx = edgeMid[0] - center[0], dy = edgeMid[1] - center[1];
        // The pivot lies 32 dp past the top edge's middle, away from the centre. len is at least
        // 1, so a collapsed picture never divides by zero. With centre (100,100), edge middle
        // (100,60) and density 2: dy is -40 and the pivot is (100,-4).
        float len = Math.max(1f, (float) Math.hypot(dx, dy));
        pivot[0] = edgeMid[0] + dx / len * 32f * scale;
        pivot[1] = edgeMid[1] + dy / len * 32f * scale;
    }

    public void release() {
        // The guard makes repeated calls harmless.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
