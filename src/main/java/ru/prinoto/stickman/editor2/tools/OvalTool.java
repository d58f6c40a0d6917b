/*
 * Draws circles: handleDown creates and commits a new BezierCommand and keeps the down point as
 * centre. While the command is in initial drawing mode, each move rebuilds the curve as a closed
 * circle of four anchors whose radius is the finger's horizontal offset from the centre. handleUp
 * ends drawing mode, deletes the command if its curve is too small, and resets the current tool.
 * Commands not in drawing mode are edited through BezierTool.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.PointF;

import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.vector.CommandsManager;

public class OvalTool extends BezierTool {

    private PointF mCenter;

    @Override
    public ToolsManager.TOOL getType() {
        return ToolsManager.TOOL.OVAL;
    }

    /**
     * Builds a circle of four bezier points around the center; the radius is
     * the horizontal distance to the side point.
     */
    private void makeOval(BezierCurve curve, PointF center, PointF sideXPoint) {
        // Handle length as a fraction of the radius for each quarter arc; r = 100 gives handles
        // about 55.19 long.
        final float factor = 0.55191505f;
        // A finger left of the centre gives a negative r and mirrors the anchors: centre (200,200)
        // with finger x 100 puts p0 at (200,300).
        float r = sideXPoint.x - center.x;
        float d = r * factor;

        // Anchors run top, right, bottom, left in screen coordinates, and each mControl2 points
        // along the way to the next anchor.
        BezierPoint p0 = new BezierPoint(center.x, center.y - r);
        p0.mControl1.set(p0.x - d, p0.y);
        p0.mControl2.set(p0.x + d, p0.y);

        BezierPoint p1 = new BezierPoint(center.x + r, center.y);
        p1.mControl1.set(p1.x, p1.y - d);
        p1.mControl2.set(p1.x, p1.y + d);

        BezierPoint p2 = new BezierPoint(center.x, center.y + r);
        p2.mControl1.set(p2.x + d, p2.y);
        p2.mControl2.set(p2.x - d, p2.y);

        BezierPoint p3 = new BezierPoint(center.x - r, center.y);
        p3.mControl1.set(p3.x, p3.y + d);
        p3.mControl2.set(p3.x, p3.y - d);

        // Old points are dropped so every move rebuilds the circle from scratch.
        curve.mPoints.clear();
        curve.addPoints(p0);
        curve.addPoints(p1);
        curve.addPoints(p2);
        curve.addPoints(p3);
        curve.setClosed(true);
    }



    @Override
    public TouchDownResult handleDown(PointF e) {
        super.createNewCommand();
        super.commitNewCommand();
        if (mCommand != null && mCommand.mInitialDrawingMode) {
            commitUndo();
            // The down point stays the centre until handleUp clears it.
            mCenter = e;
            return new TouchDownResult(true);
        }

        return super.handleDown(e);
    }

    @Override
    public boolean handleMove(PointF e) {
        if (mCommand != null && mCommand.mInitialDrawingMode && mCenter != null) {
            makeOval(mCurve, mCenter, e);
            mCurve.updatePath(true);
            return true;
        }
        return super.handleMove(e);
    }

    @Override
    public boolean handleUp(PointF e) {
        if (mCommand != null && mCommand.mInitialDrawingMode) {
            mCenter = null;
            mCommand.mInitialDrawingMode = false;

            // A curve that is too small is deleted instead of kept as an empty shape.
            if (mCommand.mCurve.tooSmall()) {
                CommandsManager.sInstance.deleteCommand(mCommand);
            }

            ToolsManager.getCurrentTool().resetState();
            return true;
        }
        return super.handleUp(e);
    }

    @Override
    public void onDoubleTap(PointF e) {
        super.onDoubleTap(e);
    }

}
