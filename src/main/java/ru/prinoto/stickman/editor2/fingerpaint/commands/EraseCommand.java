/*
 * Erase stroke along a Bezier curve: drawing it with the CLEAR transfer mode wipes the pixels
 * under the stroked path to transparent instead of painting colour. Geometry edits go to the curve
 * in place. The paint is static and shared, so draw sets its width from the curve every time.
 */
package ru.prinoto.stickman.editor2.fingerpaint.commands;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.lansatro.commons.utils.UIMatrices;

import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

public class EraseCommand implements ICommand {

    public BezierCurve mBezierCurve;

    private static Paint sOpPaint = new Paint();

    static {
        sOpPaint.setAntiAlias(true);
        sOpPaint.setDither(true);
        sOpPaint.setStrokeJoin(Paint.Join.ROUND);
        sOpPaint.setStrokeCap(Paint.Cap.ROUND);
        // CLEAR sets destination pixels under the stroke to fully transparent, whatever colour the
        // paint holds.
        sOpPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public EraseCommand(BezierCurve c) {
        mBezierCurve = c;
    }

    @Override
    public void offset(float dx, float dy) {
        mBezierCurve.shiftBy(dx, dy);
    }

    @Override
    public void rotate(float deltaDeg, float[] pivot) {
        // The matrix from ops() is reset and then set, so nothing from its previous use leaks into
        // this rotation. The width is left as is because rotation does not change stroke
        // thickness.
        Matrix m = UIMatrices.ops();
        m.reset();
        m.setRotate(deltaDeg, pivot[0], pivot[1]);
        mBezierCurve.transform(m);

    }

    @Override
    public void scale(float deltaScale, float[] pivot) {
        // The width scales with the geometry: a stroke of 10 scaled by 2 becomes 20, keeping the
        // erased band proportional.
        mBezierCurve.mStrokeWidth *= deltaScale;
        Matrix m = UIMatrices.ops();
        m.reset();
        m.setScale(deltaScale, deltaScale, pivot[0], pivot[1]);
        mBezierCurve.transform(m);
    }

    @Override
    public FingerPaint.DRAW_MODE mode() {
        return FingerPaint.DRAW_MODE.ERASE;
    }

    @Override
    public void draw(Canvas canvas, float[] offset) {
        if (mBezierCurve != null) {
            Path path = mBezierCurve.updatePath(false);
            sOpPaint.setStrokeWidth(mBezierCurve.mStrokeWidth);
            sOpPaint.setStyle(Paint.Style.STROKE);
            sOpPaint.setColor(0xFFFFFFFF);
            if (offset != null)
                canvas.translate(offset[0], offset[1]);
            canvas.drawPath(path, sOpPaint);
            if (offset != null)
                canvas.translate(-offset[0], -offset[1]);
        }
    }

    @Override
    public RectF boundingBox() {
        // Covers the path only, without the stroke-width padding PathCommand adds, so the erased
        // band can reach half a stroke width beyond this box.
        RectF r = new RectF();
        mBezierCurve.updatePath(false).computeBounds(r, true);
        return r;
    }

    @Override
    public EraseCommand copy() {
        return new EraseCommand(mBezierCurve.copy());
    }

}
