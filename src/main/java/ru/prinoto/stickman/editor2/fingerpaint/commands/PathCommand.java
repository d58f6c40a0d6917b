/*
 * Coloured stroke or shape drawn from a Bezier curve. The mode picks how it is painted: filled
 * with an optional outline, stroked only, or for SQUARE filled and outlined in one colour with
 * translucency applied through an offscreen layer. Move, rotate and scale edit the curve in place,
 * and scaling also changes the stroke width. The paints and the scratch rectangle are static and
 * shared by all instances, so draw sets the colour and style it needs before each path.
 */
package ru.prinoto.stickman.editor2.fingerpaint.commands;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.lansatro.commons.utils.UIMatrices;

import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

/**
 * Path command is a simple bezier curve plus color and brush info
 */
public class PathCommand implements ICommand {

    public BezierCurve mBezierCurve;
    /**
     * Package-private and defaulted to BRUSH, but the only constructor overwrites it.
     */
    FingerPaint.DRAW_MODE mMode = FingerPaint.DRAW_MODE.BRUSH;

    private static Paint sOpPaint = new Paint();
    /**
     * Only its alpha is set, in the translucent SQUARE branch; restore composites the layer
     * through it.
     */
    private static Paint sLayerOpPaint = new Paint();
    static {
        sOpPaint.setAntiAlias(true);
        sOpPaint.setDither(true);
        sOpPaint.setStrokeJoin(Paint.Join.ROUND);
        sOpPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Scratch rectangle reused for the layer bounds on each translucent SQUARE draw.
     */
    private static RectF sOpsRect = new RectF();

    public PathCommand(BezierCurve c, FingerPaint.DRAW_MODE mode) {
        mBezierCurve = c;
        mMode = mode;
    }

    @Override
    public String toString() {
        return "color " + Integer.toHexString(mBezierCurve.mFillColor) + ", width " + mBezierCurve.mStrokeWidth +
                ", mode " + mMode.name();
    }

    @Override
    public void offset(float dx, float dy) {
        mBezierCurve.shiftBy(dx, dy);
    }

    @Override
    public void rotate(float deltaDeg, float[] pivot) {
        Matrix m = UIMatrices.ops();
        m.reset();
        m.setRotate(deltaDeg, pivot[0], pivot[1]);
        mBezierCurve.transform(m);
        
    }

    @Override
    public void scale(float deltaScale, float[] pivot) {
        // The stroke width scales with the geometry: width 4 scaled by 1.5 becomes 6.
        mBezierCurve.mStrokeWidth *= deltaScale;
        Matrix m = UIMatrices.ops();
        m.reset();
        m.setScale(deltaScale, deltaScale, pivot[0], pivot[1]);
        mBezierCurve.transform(m);
    }

    @Override
    public FingerPaint.DRAW_MODE mode() {
        return mMode;
    }

    @Override
    public void draw(Canvas canvas, float[] offset) {

        // The offset translation wraps the whole switch and is undone at the end, so the canvas is
        // left as found even when the curve is null.
        if (offset != null)
            canvas.translate(offset[0], offset[1]);

        if (mBezierCurve != null) {
            Path path = mBezierCurve.updatePath(false);
            switch (mMode) {
                // Fills with the fill colour, then outlines with the stroke colour only when the
                // width is positive. Width 0 on a STROKE paint would still draw a hairline, so 0
                // gives a borderless shape.
                case FILL:
                case CIRCLE:
                    sOpPaint.setColor(mBezierCurve.mFillColor);
                    sOpPaint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(path, sOpPaint);
                    if (mBezierCurve.mStrokeWidth > 0f) {
                        sOpPaint.setColor(mBezierCurve.mStrokeColor);
                        sOpPaint.setStrokeWidth(mBezierCurve.mStrokeWidth);
                        sOpPaint.setStyle(Paint.Style.STROKE);
                        canvas.drawPath(path, sOpPaint);
                    }
                    break;
                // Stroke only, in the stroke colour; the fill colour is ignored.
                case BRUSH:
                case LINE:
                    sOpPaint.setColor(mBezierCurve.mStrokeColor);
                    sOpPaint.setStrokeWidth(mBezierCurve.mStrokeWidth);
                    sOpPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawPath(path, sOpPaint);
                    break;
                case SQUARE:
                    // The arithmetic shift copies the sign bit, so the mask is needed: 0x80FF0000
                    // >> 24 is 0xFFFFFF80, and the mask leaves 128. c is the same colour forced
                    // opaque, 0xFFFF0000.
                    int opacity = (mBezierCurve.mFillColor >> 24) & 0xFF;
                    int c = mBezierCurve.mFillColor | 0xFF000000;

                    sOpPaint.setColor(c);
                    sOpPaint.setStrokeWidth(mBezierCurve.mStrokeWidth);


                    // When fully opaque, the outline and fill in the same colour go straight to
                    // the canvas.
                    if (opacity == 255) {
                        // simple case, no need to use layers
                        sOpPaint.setColor(c);
                        if (mMode == FingerPaint.DRAW_MODE.SQUARE) {
                            sOpPaint.setStyle(Paint.Style.STROKE);
                            canvas.drawPath(path, sOpPaint);
                        }
                        sOpPaint.setStyle(Paint.Style.FILL);
                        canvas.drawPath(path, sOpPaint);
                    } else {
                        // When translucent, the opaque outline and fill are drawn into a layer
                        // that restore composites at the extracted alpha, so their overlap is not
                        // blended twice. With alpha 128 the whole square ends up uniformly half
                        // transparent.
                        sLayerOpPaint.setAlpha(opacity);

                        path.computeBounds(sOpsRect, false);
                        // Grows the layer by the full stroke width on each side, more than the
                        // half width a stroke extends. Path bounds (0, 0, 100, 100) with width 10
                        // give (-10, -10, 110, 110).
                        sOpsRect.inset(-sOpPaint.getStrokeWidth(), -sOpPaint.getStrokeWidth());
                        canvas.saveLayer(sOpsRect, sLayerOpPaint, Canvas.ALL_SAVE_FLAG);

                        sOpPaint.setStyle(Paint.Style.FILL);
                        canvas.drawPath(path, sOpPaint);

                        if (mMode == FingerPaint.DRAW_MODE.SQUARE) {
                            sOpPaint.setStyle(Paint.Style.STROKE);
                            canvas.drawPath(path, sOpPaint);
                        }

                        canvas.restore();
                    }
                    break;
                // Other modes, such as ERASE or BITMAP, draw nothing.
                default:
                    break;
            }
        }

        if (offset != null)
            canvas.translate(-offset[0], -offset[1]);
    }


    @Override
    public RectF boundingBox() {
        RectF r = new RectF();
        mBezierCurve.updatePath(false).computeBounds(r, true);
        // Pads by half the stroke width plus one pixel: bounds (0, 0, 100, 50) with width 8 become
        // (-5, -5, 105, 55).
        float inset = -(mBezierCurve.mStrokeWidth / 2) - 1f;
        r.inset(inset, inset);
        return r;
    }

    @Override
    public PathCommand copy() {
        // Uses the curve's own copy, since offset, rotate and scale mutate the curve in place.
        return new PathCommand(mBezierCurve.copy(), mMode);
    }

    public boolean containsExact(PointF p) {
        return mBezierCurve.containsExact(p.x, p.y);
    }
}
