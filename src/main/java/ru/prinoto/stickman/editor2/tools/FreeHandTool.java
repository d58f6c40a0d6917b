/*
 * Records freehand strokes: each handleDown creates and commits a new FreeHandCommand backed by a
 * FreehandLine2. While that command is in initial drawing mode, down, move and up append START,
 * intermediate and END points instead of editing. On up the line may close and be smoothed, then
 * drawing mode ends, a trivial command is deleted and the current tool is reset. A command not in
 * drawing mode passes its events to BezierTool editing.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.PointF;

import com.lansatro.commons.utils.ScrProps;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.commands.FreeHandCommand;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.FreehandLine2;
import ru.prinoto.stickman.editor2.utils.MathUtils;
import ru.prinoto.stickman.editor2.vector.CommandsManager;

public class FreeHandTool extends BezierTool {

    /**
     * Minimum spacing between recorded move points, scaled for the screen; the first point is
     * always kept.
     */
    private static final float THRESHOLD = ScrProps.scale(10f);

    private FreehandLine2 mFreeLine;

    @Override
    public ToolsManager.TOOL getType() {
        return  ToolsManager.TOOL.BEZIER;
    }

    @Override
    public BaseCommand createNewCommand() {
        FreeHandCommand command = new FreeHandCommand(new FreehandLine2());
        setCommand(command);
        return command;
    }

    @Override
    public TouchDownResult handleDown(PointF e) {
        // createNewCommand calls the FreeHandCommand overload of setCommand, which sets both
        // mCurve and mFreeLine before points are added.
        createNewCommand();
        super.commitNewCommand();
        if (mCommand != null && mCommand.mInitialDrawingMode) {
            commitUndo();
            BezierPoint p = new BezierPoint(e, false);
            p.mProp = BezierPoint.PROP.START;
            mFreeLine.addPoints(p);
            return TouchDownResult.consumed();
        }

        return super.handleDown(e);
    }

    @Override
    public boolean handleMove(PointF e) {
        if (mCommand != null && mCommand.mInitialDrawingMode) {
            final BezierPoint p = new BezierPoint(e, false);
            // With THRESHOLD 10 and the last point at (0,0), a move to (6,6) is about 8.5 and
            // skipped, while (8,8) is about 11.3 and added.
            if (mFreeLine.mPoints.size() == 0 ||
                    MathUtils.getLength(e, mFreeLine.mPoints.get(mFreeLine.mPoints.size() - 1)) > THRESHOLD) {
                mFreeLine.addPoints(p);
                mFreeLine.updatePath(false);
            }
            return true;
        }
        return super.handleMove(e);
    }

    @Override
    public boolean handleUp(PointF e) {
        if (mCommand != null && mCommand.mInitialDrawingMode) {
            BezierPoint p = new BezierPoint(e, false);
            p.mProp = BezierPoint.PROP.END;
            mFreeLine.addPoints(p);
            // p is the last point here, so maybeClose closes the line when its ends lie close
            // together.
            super.maybeClose(p);
            // Only lines with more than 8 points are smoothed.
            if (mFreeLine.mPoints.size() > 8) {
                mFreeLine.smooth();
            }
            mFreeLine.updatePath(false);
            mCommand.mInitialDrawingMode = false;
            if (mCommand.isTrivial()) {
                CommandsManager.sInstance.deleteCommand(mCommand);
            }
            // Resets whichever tool is current, which clears this tool's command and curve when it
            // is the current one.
            ToolsManager.getCurrentTool().resetState();
            return true;
        }
        return super.handleUp(e);
    }

    @Override
    public void onDoubleTap(PointF e) {
        super.onDoubleTap(e);
    }

    @Override
    public void startEditCommand(BaseCommand command) {
        setCommand((FreeHandCommand) command);
    }

    /**
     * Unlike BezierTool.setCommand this neither null-checks nor clears the selected point, and the
     * cast needs the command's curve to be a FreehandLine2.
     */
    public void setCommand(FreeHandCommand c) {
        mCommand = c;
        mFreeLine = (FreehandLine2) mCommand.mCurve;
        mCurve = mCommand.mCurve;
    }

}
