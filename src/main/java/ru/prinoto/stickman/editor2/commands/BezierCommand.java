/*
 * Command that wraps a BezierCurve and hands drawing, bounds, hit testing and the triviality check
 * to that curve; the constructor always turns initial drawing mode off.
 */
package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;

public class BezierCommand extends BaseCommand {
    
    public final BezierCurve mCurve;

    public BezierCommand(BezierCurve curve) {
        mInitialDrawingMode = false;
        mCurve = curve;
    }

    @Override
    public void run(Canvas canvas, Bitmap additionalBitmap) {
        mCurve.draw(canvas);
    }

    @Override
    public BezierCommand copy() {
        // The curve is copied through mCurve.copy() and the id, visibility and name are carried
        // over, so a copy shares its source's id; the bitmap and stored file are not carried.
        BezierCommand newCommand = new BezierCommand(mCurve.copy());
        newCommand.mVisible = mVisible;
        newCommand.id = id;
        newCommand.mName = mName;
        return newCommand;
    }

    @Override
    public boolean hasOpacity() {
        int fillOp = mCurve.getFillOpacity();
        int strokeOp = mCurve.getStrokeOpacity();

        // Only partial transparency counts: fill 0 with stroke 128 gives true, while fill 255 with
        // stroke 0 gives false.
        return (fillOp < 255 && fillOp > 0) || (strokeOp < 255 && strokeOp > 0);
    }

    @Override
    public boolean isTrivial() {
        return mCurve.isTrivial();
    }

    @Override
    public BoundingBox getBB() {
        // Bounds are recomputed before they are returned, whereas center below reads the box
        // without updating it first.
        mCurve.updateBB();
        return mCurve.getBoundingBox();
    }

    @Override
    public ToolsManager.TOOL getType() {
        return ToolsManager.TOOL.BEZIER;
    }

    @Override
    public PointF center() {
        return mCurve.getBoundingBox().getCentre();
    }

    @Override
    public boolean containsExact(PointF p) {
        return mCurve.containsExact(p.x, p.y);
    }
}
