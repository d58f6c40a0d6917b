/*
 * Draws an already loaded bitmap through the inherited transform, optionally tinted by a
 * ColorFilter, and reports its transformed bounds.
 */
package ru.prinoto.stickman.editor2.fingerpaint.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Low-level bitmap command with previously loaded bitmap in field
 */
public class BitmapCommand extends AbstractBitmapCommand {

    /**
     * Declares its own mBitmap, hiding the inherited field; the methods here read and write this
     * one.
     */
    public Bitmap mBitmap;
    
    private ColorFilter mColorFilter;

    /**
     * Shared by every instance; draw sets the filter before drawing and clears it afterwards, so
     * no filter carries over to the next command.
     */
    private static Paint sOpPaint = new Paint();
    
    public String mName = "";
    
    public BitmapCommand(Bitmap bm) {
        mBitmap = bm;
    }

    public BitmapCommand(Bitmap bm, float x, float y) {
        mBitmap = bm;
        // setTranslate replaces the identity matrix, placing the bitmap's top-left corner at (x,
        // y).
        mTransform.setTranslate(x, y);
    }

    public BitmapCommand(Bitmap bm, float x, float y, ColorFilter filter) {
        mBitmap = bm;
        mTransform.setTranslate(x, y);
        mColorFilter = filter;
    }

    @Override
    public RectF boundingBox() {
        // Maps the bitmap rectangle through the transform: a 100x50 bitmap translated by (10, 20)
        // gives (10, 20, 110, 70). A null bitmap yields an empty rectangle at the mapped origin.
        RectF r = new RectF(0, 0, mBitmap == null ? 0 : mBitmap.getWidth(), mBitmap == null ? 0 : mBitmap.getHeight());
        mTransform.mapRect(r);
        return r;
    }

    @Override
    public void draw(Canvas canvas, float[] offset) {
        if (mBitmap == null)
            return;
        sOpPaint.setColorFilter(mColorFilter);
        if (offset != null)
            canvas.translate(offset[0], offset[1]);
        canvas.drawBitmap(mBitmap, mTransform, sOpPaint);
        if (offset != null)
            canvas.translate(-offset[0], -offset[1]);
        sOpPaint.setColorFilter(null);
    }
    
    public boolean isTrivial() {
        // The bitmap must be non-null; 3x3 counts as trivial, 4x1 does not.
        return mBitmap.getWidth() <= 3 && mBitmap.getHeight() <= 3;
    }

    @Override
    public BitmapCommand copy() {
        // Copies the pixels into a new immutable ARGB_8888 bitmap and copies the matrix, but not
        // mColorFilter or mName, so the copy draws unfiltered with an empty name.
        BitmapCommand copy = new BitmapCommand(mBitmap.copy(Bitmap.Config.ARGB_8888, false));
        copy.mTransform.set(mTransform);
        return copy;
    }
}
