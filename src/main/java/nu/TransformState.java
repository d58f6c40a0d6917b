/*
 * Holds one transform of the document's whole layer: the matrix being built, scratch arrays and
 * paths for its outline, and the pointer history that the canvas's touch handling reads and
 * writes. The constructor fixes the layer's rectangle and the system touch thresholds at creation.
 * resetPinch rebases a pinch when the set of pointers changes.
 */
package nu;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import ou.BonePaperDocument;

import ru.prinoto.stickman.editor2.bonepaper.canvas.BonePaperCanvas;

/**
 * A transform of the whole document layer in progress: the matrix (in document coordinates with
 * the origin) and the gesture state of the canvas's transform touch handling.
 */
public class TransformState {

    public final Matrix transform = new Matrix();
    public final Matrix drawMatrix = new Matrix();
    public final float[] point = new float[2];
    public final float[] corners = new float[8];
    public final float[] mappedCorners = new float[8];
    public final float[] screenCorners = new float[8];
    public final Path outlinePath = new Path();
    public final Paint layerPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint outlineStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final float offsetX;
    public final float offsetY;
    public final float touchSlop;
    public final float doubleTapSlop;
    public final long doubleTapTimeout;

    public float scale = 1f;
    public boolean pinching, pinchEnded, moved, multiTouch;
    public float downX, downY, lastDocX, lastDocY;
    public float lastSpan = 1f, lastAngle;
    public long lastTapTime;
    public float lastTapX, lastTapY;

    public TransformState(BonePaperCanvas canvas, BonePaperDocument doc) {
        ViewConfiguration vc = ViewConfiguration.get(canvas.getContext());
        // Slops are stored squared so they can be compared with squared distances without a square
        // root; a slop of 8 px is kept as 64.
        touchSlop = (float) vc.getScaledTouchSlop() * vc.getScaledTouchSlop();
        doubleTapSlop = (float) vc.getScaledDoubleTapSlop() * vc.getScaledDoubleTapSlop();
        doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
        offsetX = doc.originX;
        offsetY = doc.originY;
        float l = doc.originX, t = doc.originY, r = l + doc.docWidth, b = t + doc.docHeight;
        // These are the layer's corners in document coordinates with the origin, clockwise from
        // top-left. Origin (10,20) and size 100×50 give 10,20 110,20 110,70 10,70.
        float[] c = {l, t, r, t, r, b, l, b};
        System.arraycopy(c, 0, corners, 0, 8);
        float density = canvas.getResources().getDisplayMetrics().density;
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(0xffffffff);
        outlinePaint.setStrokeWidth(3f * density);
        outlineStrokePaint.setStyle(Paint.Style.STROKE);
        outlineStrokePaint.setColor(0xff4596ff);
        outlineStrokePaint.setStrokeWidth(1.5f * density);
    }

    /**
     * Takes the span and angle of the first two pointers other than excluded as the new pinch
     * baseline.
     */
    public void resetPinch(MotionEvent event, int excluded) {
        int first = -1, second = -1;
        for (int i = 0; i < event.getPointerCount(); i++) {
            // Index excluded is skipped, so the baseline comes from the next two pointers. With
            // fewer than two left, the old span and angle stay.
            if (i == excluded) continue;
            if (first < 0) first = i; else { second = i; break; }
        }
        if (first < 0 || second < 0) return;
        double dx = event.getX(second) - event.getX(first);
        double dy = event.getY(second) - event.getY(first);
        // Pointers at (0,0) and (30,40) give span 50 and angle atan2(40,30) ≈ 0.927 radians. The
        // span is at least 1, so two pointers on one spot never give 0.
        lastSpan = Math.max(1f, (float) Math.hypot(dx, dy));
        lastAngle = (float) Math.atan2(dy, dx);
    }
}
