/*
 * Draws rectangles centred on the down point: handleDown creates and commits a new BezierCommand
 * and stores the centre. Each move in initial drawing mode mirrors the finger position around the
 * centre to place four corners of a closed curve. handleUp ends drawing mode, deletes a too-small
 * command and resets the current tool.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.PointF;

import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.vector.CommandsManager;

public class RectangleTool extends BezierTool {

    private PointF mCenter;

    @Override
    public ToolsManager.TOOL getType() {
        return ToolsManager.TOOL.BEZIER;
    }

    /**
     * Centre (100,100) and finger (130,120) give offsets 30 and 20, so corners (70,80), (130,80),
     * (130,120), (70,120); the points get no controls set here.
     */
    private void makeCenteredRectangle(PointF center, PointF sideXPoint) {
        mCurve.mPoints.clear();
        float x = sideXPoint.x - center.x;
        float y = sideXPoint.y - center.y;
        mCurve.mPoints.add(new BezierPoint(center.x - x, center.y - y));
        mCurve.mPoints.add(new BezierPoint(center.x + x, center.y - y));
        mCurve.mPoints.add(new BezierPoint(center.x + x, center.y + y));
        mCurve.mPoints.add(new BezierPoint(center.x - x, center.y + y));
        mCurve.setClosed(true);
    }


    @Override
    public TouchDownResult handleDown(PointF e) {
        super.createNewCommand();
        super.commitNewCommand();
        if (mCommand != null && mCommand.mInitialDrawingMode) {
            commitUndo();
            mCenter = e;
            return new TouchDownResult(true);
        }

        return super.handleDown(e);
    }

    @Override
    public boolean handleMove(PointF e) {
        // The mCenter check skips moves that arrive without a preceding drawing-mode down.
        if (mCommand != null && mCommand.mInitialDrawingMode && mCenter != null) {
            makeCenteredRectangle(mCenter, e);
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

            // A rectangle that is too small is deleted instead of kept.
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
