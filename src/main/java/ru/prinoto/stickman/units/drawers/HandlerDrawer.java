/*
 * Draws editing handles as bitmaps. The constructor decodes one bitmap for each of three handler
 * names. draw picks the bitmap by the handler's mName, shrinks it by 1/scale so its on-screen size
 * does not change with zoom, and centres it on the handler's center.
 */
package ru.prinoto.stickman.units.drawers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.UIMatrices;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import ru.prinoto.stickman.units.handlers.AbstractHandler;

public class HandlerDrawer {

    private static Paint sOpsPaint = new Paint();

    private Map<String, Bitmap> mHandlersBms;

    HandlerDrawer(Context context) {
        mHandlersBms = new HashMap<>();
        mHandlersBms.put("move_handler", get(context, R.drawable.mover));
        mHandlersBms.put("scale_handler", get(context, R.drawable.scaler));
        mHandlersBms.put("rotate_handler", get(context, R.drawable.rotator));
    }

    /**
     * Treats mBoundingBox as left, top, right, bottom, and strokes that rectangle and a 30-unit
     * circle around the handler's center.
     */
    private void drawBoundingBox(AbstractHandler handler, Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);

        float[] bbox = handler.mBoundingBox;
        RectF textureRect = new RectF(bbox[0], bbox[1], bbox[2], bbox[3]);
        canvas.drawRect(textureRect, paint);
        canvas.drawCircle(handler.center().x, handler.center().y, 30, paint);
    }

    private Bitmap get(Context context, int id) {
        return BitmapFactory.decodeResource(context.getResources(), id);
    }

    public void draw(AbstractHandler handler, Canvas canvas, float scale) {
        sOpsPaint.reset();
        // The matrix returned by UIMatrices.ops() is reset first, so no earlier transform carries
        // over.
        Matrix matrix = UIMatrices.ops();
        matrix.reset();
        float inverse = 1 / scale;
        matrix.setScale(inverse, inverse);
        // A handler name with no decoded bitmap throws NullPointerException here instead of
        // silently drawing nothing.
        Bitmap bm = Objects.requireNonNull(mHandlersBms.get(handler.mName));
        // Example: a 64-pixel bitmap at scale 2 is drawn 32 units wide, and 64/2/2 = 16 is
        // subtracted from both center x and center y.
        matrix.postTranslate(handler.center().x - bm.getWidth()/scale/2f, handler.center().y - bm.getWidth()/scale/2f);

        canvas.drawBitmap(bm, matrix, null);
        new Paint().setColor(Color.BLACK);
    }
}
