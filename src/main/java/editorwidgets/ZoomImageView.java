/*
 * Draws a bitmap through a matrix and hands touches to a gesture handler, which edits the matrix
 * and the touch fields kept here as shared public state. Nothing is drawn until both the bitmap
 * and the matrix are set. Without a handler, touches fall back to the default View handling.
 */
package editorwidgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A picture that one finger drags and two fingers zoom. Subclasses set up the state: the
 * matrices, the paint and filter, the touch values and the gesture handler.
 */
public class ZoomImageView extends View {

    public Bitmap bitmap;
    public Matrix matrix;
    public Matrix savedMatrix;
    public PaintFlagsDrawFilter drawFilter;
    public Paint paint;
    public float lastX;
    public float lastY;
    public float[] startPoint;
    public float[] midPoint;
    public boolean scaleEnabled;
    public boolean dragEnabled;
    public Transform transform;
    public GestureHandler touchHandler;

    /**
     * Leaves every field null or zero. The handler reads the matrices, the point arrays and the
     * transform, so they must be set before touches arrive.
     */
    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || matrix == null) {
            return;
        }
        canvas.setDrawFilter(drawFilter);
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchHandler == null) {
            return super.onTouchEvent(event);
        }
        return touchHandler.onTouch(event);
    }
}
