/*
 * Reshapes the selected Bezier curve by dragging one of its points whose type is BEZIER; touches
 * away from such a point do nothing. startEditCommand takes the curve to work on from the command,
 * handleDown finds the handler under the finger, handleMove moves it by each finger step, and
 * handleUp rebuilds handlers and path. The bounding box is hidden from the down event until the up
 * event.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.Canvas;
import android.graphics.PointF;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.tools.drawers.BezierCurveDrawer;
import ru.prinoto.stickman.editor2.tools.points.DraggablePoint;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

public class SmudgeTool extends BaseTool {

    /**
     * Set only by startEditCommand, and not cleared by stopEditCommand, so it can still hold the
     * last edited curve while mCommand is null.
     */
    protected BezierCurve mCurve;

    @Override
    public void onDoubleTap(PointF p) {
    }

    @Override
    public void startEditCommand(BaseCommand c) {
        if (c instanceof BezierCommand) {
            mCommand = (BezierCommand) c;

            if (mCommand.mCurve != null) {
                mCurve = mCommand.mCurve;
            }
        }
    }

    @Override
    public void stopEditCommand() {
        mCommand = null;
    }

    @Override
    public BezierTouchDownResult handleDown(PointF p) {
        if (mCommand == null) {
            return BezierTouchDownResult.empty();
        }
        setBBVisible(false);

        mLastX = p.x;
        mLastY = p.y;

        boolean draggedHandler = false;
        // Cleared on every touch, so a move after a touch that missed every point moves nothing.
        mDraggingHandler = null;
        PointHandler h = mCurve.findHandlerAtPoint(p);
        // Points of any other type are left out, so only BEZIER points can be smudged.
        if (h != null && h.getPoint().getType() == DraggablePoint.TYPE.BEZIER) {
            mDraggingHandler = h;
            draggedHandler = true;
        }

        if (draggedHandler) {
            mDraggingShape = false;
            commitUndo();
            return BezierTouchDownResult.from(BezierTouchDownResult.TYPE.BEZIER);

        } else {
            return BezierTouchDownResult.empty();
        }
    }

    @Override
    public boolean handleMove(PointF p) {
        if (mCommand == null) {
            return false;
        }

        // Both coordinates set to Float.MIN_VALUE mean handleUp ran with no handleDown after it;
        // this move only records a start point.
        if (mLastX == Float.MIN_VALUE && mLastY == Float.MIN_VALUE) {
            // no previous position recorded yet
            mLastX = p.x;
            mLastY = p.y;
            return true;
        }

        if (mDraggingHandler != null) {
            float dx = p.x - mLastX;
            float dy = p.y - mLastY;
            // A pinned axis gets a zero delta: with mXPinned set, dx 5 and dy 3 become a move of
            // (0, 3).
            mCurve.fingerMoveHandler(mDraggingHandler, mDraggingHandler.getPoint().mXPinned ? 0 : dx, mDraggingHandler.getPoint().mYPinned ? 0 : dy);
        }

        mLastX = p.x;
        mLastY = p.y;

        return true;
    }

    @Override
    public boolean handleUp(PointF p) {
        if (mCommand == null) {
            return false;
        }

        setBBVisible(true);

        mDraggingShape = false;

        mLastX = Float.MIN_VALUE;
        mLastY = Float.MIN_VALUE;
        mLastAngle = -Double.MIN_VALUE;
        // Handlers and path are rebuilt once, on release, not at every move.
        mCurve.updateHandlers();
        mCurve.updatePath(true);

        return true;
    }

    @Override
    public void draw(Canvas c) {
        if (mCommand == null || mCurve.isEmpty()) {
            return;
        }
        if (mDrawShape) {
            mCurve.draw(c);
        }
        if (mDrawControls) {
            // Points are drawn at scale 1 with no highlighted point and no control arms.
            BezierCurveDrawer.drawPoints(mCurve, c, false, -1, null);
        }
    }

    @Override
    public boolean commitUndo() {
        return false;
    }
}
