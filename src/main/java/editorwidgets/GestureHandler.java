/*
 * Turns touch events into changes of the view's matrix. A first finger down saves the matrix and
 * the touch point, and a second finger starts a zoom when the two are more than 10 pixels apart.
 * Each move rebuilds the matrix from the saved copy. Lifting one finger saves the matrix again, so
 * the remaining finger drags on without a jump. All state is shared through the view's public
 * fields, and every change goes to the callback, which refreshes the transform and redraws.
 */
package editorwidgets;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Drags the picture with one finger and zooms it about the fingers' midpoint with two, each only
 * while the view allows it. Every gesture starts from the matrix saved at its first touch.
 */
public class GestureHandler {

    /**
     * The smallest finger distance that starts a zoom; it also keeps the start span, which later
     * divides, well away from zero.
     */
    private static final float MIN_SPAN = 10f;
    /**
     * These bound the total scale after a zoom, however far the fingers spread.
     */
    private static final float MIN_SCALE = 0.1f;
    private static final float MAX_SCALE = 20f;

    private final ZoomImageView mView;
    private final Callback mCallback;
    private float mStartSpan;
    private boolean mZooming;

    public GestureHandler(ZoomImageView view, Context context, Callback callback, int kind) {
        mView = view;
        mCallback = callback;
    }

    public boolean onTouch(MotionEvent event) {
        ZoomImageView v = mView;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.savedMatrix.set(v.matrix);
                v.startPoint[0] = event.getX();
                v.startPoint[1] = event.getY();
                v.lastX = event.getX();
                v.lastY = event.getY();
                mZooming = false;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                mStartSpan = span(event);
                // With fingers closer than this, mZooming stays false, so moves go on dragging by
                // the first pointer.
                if (mStartSpan > MIN_SPAN) {
                    v.savedMatrix.set(v.matrix);
                    v.midPoint[0] = (event.getX(0) + event.getX(1)) / 2;
                    v.midPoint[1] = (event.getY(0) + event.getY(1)) / 2;
                    mZooming = true;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mZooming && event.getPointerCount() > 1) {
                    if (v.scaleEnabled) {
                        float factor = span(event) / mStartSpan;
                        // Restarting from the saved matrix on every move keeps the zoom factors
                        // from compounding.
                        v.matrix.set(v.savedMatrix);
                        v.transform.readFrom(v.savedMatrix);
                        // The clamp applies to the total scale, not to the factor: with a saved
                        // scale of 15 and a factor of 2, the target is 20 and the applied factor
                        // is 20/15, about 1.33.
                        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, v.transform.scale * factor));
                        factor = target / v.transform.scale;
                        v.matrix.postScale(factor, factor, v.midPoint[0], v.midPoint[1]);
                        mCallback.onMatrixChanged();
                    }
                } else if (!mZooming && v.dragEnabled) {
                    v.matrix.set(v.savedMatrix);
                    v.matrix.postTranslate(event.getX() - v.startPoint[0], event.getY() - v.startPoint[1]);
                    mCallback.onMatrixChanged();
                }
                v.lastX = event.getX();
                v.lastY = event.getY();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger left on the screen drags on from here
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                v.savedMatrix.set(v.matrix);
                v.startPoint[0] = event.getX(stays);
                v.startPoint[1] = event.getY(stays);
                mZooming = false;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.lastX = -1f;
                v.lastY = -1f;
                mZooming = false;
                return true;
            default:
                return false;
        }
    }

    private static float span(MotionEvent event) {
        // Measures the distance between the first two pointers; both callers reach it only when at
        // least two pointers are down.
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
