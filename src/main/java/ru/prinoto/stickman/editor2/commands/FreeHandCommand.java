/*
 * Bezier command for freehand lines: it reports BEZIER as its type, counts lines with fewer than
 * three points as trivial, and clones through FreehandLine2.clone.
 */
package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.shapes.FreehandLine2;

public class FreeHandCommand extends BezierCommand {

    public FreeHandCommand(FreehandLine2 freehandline2) {
        super(freehandline2);
    }

    @Override
    public ToolsManager.TOOL getType() {
        return ToolsManager.TOOL.BEZIER;
    }

    @Override
    public boolean isTrivial() {
        // A line with two points is trivial, while one with three is not.
        return mCurve.getPoints().size() < 3;
    }

    @Override
    public void run(Canvas canvas, Bitmap additionalBitmap) {
        mCurve.draw(canvas);
    }

    @Override
    public FreeHandCommand clone() throws CloneNotSupportedException {
        // This builds a fresh command, so the clone gets a new id and default visibility; the
        // inherited copy instead returns a plain BezierCommand that keeps the id.
        FreehandLine2 clone = getLine().clone();
        FreeHandCommand fm2 = new FreeHandCommand(clone);

        return fm2;
    }

    public FreehandLine2 getLine() {
        return (FreehandLine2) mCurve;
    }
}
