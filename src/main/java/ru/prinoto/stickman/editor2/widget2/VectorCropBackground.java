/*
 * A zoomable crop background that sets up the inherited ZoomImageView state itself: the current
 * and saved matrices, drawing paint and filter, touch tracking values, an enabled scale and drag,
 * a Transform and a GestureHandler.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;

import editorwidgets.Transform;
import editorwidgets.GestureHandler;
import editorwidgets.Callback;
import editorwidgets.ZoomImageView;

public class VectorCropBackground extends ZoomImageView {
    public VectorCropBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        savedMatrix = new Matrix();
        // Clears no flags and sets Paint.FILTER_BITMAP_FLAG, so bitmaps are filtered when scaled.
        drawFilter = new PaintFlagsDrawFilter(0, 2);
        paint = new Paint();
        lastX = -1.0F;
        lastY = -1.0F;
        startPoint = new float[]{0.0F, 0.0F};
        midPoint = new float[]{0.0F, 0.0F};
        scaleEnabled = true;
        dragEnabled = true;
        transform = new Transform();

        touchHandler = new GestureHandler(this, getContext(), new Callback(this, 0), 0);

    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        invalidate();
    }
}
