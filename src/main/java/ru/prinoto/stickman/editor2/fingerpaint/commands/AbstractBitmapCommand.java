/*
 * Base for bitmap commands that keeps a Matrix onto which offset, rotate and scale
 * post-concatenate. Edits therefore apply in call order after any earlier transform: offset(10, 0)
 * then rotate(90, {0, 0}) moves a point at the origin to (0, 10). draw and boundingBox are
 * placeholders for subclasses, and copy throws.
 */
package ru.prinoto.stickman.editor2.fingerpaint.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;

public class AbstractBitmapCommand implements ICommand {
    
    public Bitmap mBitmap;
    public Matrix mTransform = new Matrix();

    @Override
    public void draw(Canvas canvas, float[] offset) {
    }

    @Override
    public RectF boundingBox() {
        return new RectF();
    }

    @Override
    public void offset(float dx, float dy) {
        mTransform.postTranslate(dx, dy);
    }

    @Override
    public FingerPaint.DRAW_MODE mode() {
        return FingerPaint.DRAW_MODE.BITMAP;
    }

    /**
     * pivot must hold at least two values, read as x then y.
     */
    @Override
    public void rotate(float da, float[] pivot) {
        mTransform.postRotate(da, pivot[0], pivot[1]);
    }

    @Override
    public void scale(float ds, float[] pivot) {
        mTransform.postScale(ds, ds, pivot[0], pivot[1]);
    }

    @Override
    public AbstractBitmapCommand copy() {
        throw new RuntimeException("not implemented");
    }
}
