/*
 * Lets the user pick a Bezier command by touching it, then move it by dragging, or scale or rotate
 * it through its bounding-box handlers. handleDown picks the gesture by setting mScalingHandler or
 * mRotatingHandler, or neither for a plain drag. handleMove applies each finger step using mLastX,
 * mLastY and mLastAngle from the previous event, and handleUp clears all of them. A double tap
 * switches to the Bezier tool through ToolsManager and gives it the touched command. The listener
 * hears of each selection change, including deselection with null.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.Log;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;
import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;
import ru.prinoto.stickman.editor2.utils.MathUtils;
import ru.prinoto.stickman.editor2.vector.CommandsManager;
import ru.prinoto.stickman.editor2.vector.kurwa.ISingleUndoWriter;

public class SelectorTool extends BaseTool {
    private PointHandler mRotatingHandler;
    private PointHandler mScalingHandler;

    public SelectorTool() {
    }

    @Override
    public void draw(Canvas c) {
        if (mCommand == null) {
            return;
        }

        Log.i("draw", "SelectorTool.draw mDrawShape=" + mDrawShape + ", mDrawControls=" + mDrawControls);
        if (mDrawShape) {
            mCommand.run(c, null);
        }

        // draw bounding box unless scaling or rotating is in progress
        if (mRotatingHandler != null || mScalingHandler != null) {
            return;
        }

        BoundingBox bb = mCommand.getBB();
        if (bb != null) {
            bb.draw(c);
        }
    }

    public void editBezier(BezierCommand c) {
        if (c != null) {
            // setTool makes the shared Bezier tool instance current, so the returned tool is the
            // one that will receive later touches.
            BaseTool bt = ToolsManager.setTool(ToolsManager.TOOL.BEZIER);
            bt.startEditCommand(c);
            if (mListener != null) {
                mListener.onSelected(c);
            }
        }
    }

    @Override
    public ToolsManager.TOOL getType() {
        return ToolsManager.TOOL.SELECTOR;
    }

    @Override
    public boolean commitUndo() {
        return false;
    }

    /**
     * The result of the initial selection
     */
    public static class SelectorTouchDownResult extends BaseTool.TouchDownResult {
        BezierCommand mSelectedCommand;

        public SelectorTouchDownResult() {
            super(false);
        }

        public SelectorTouchDownResult(BezierCommand c) {
            super(true);
            mSelectedCommand = c;
        }

        static SelectorTouchDownResult empty() {
            return new SelectorTouchDownResult();
        }

        static SelectorTouchDownResult from(BezierCommand c) {
            return new SelectorTouchDownResult(c);
        }
    }

    @Override
    public BaseTool.TouchDownResult handleDown(PointF p) {
        mLastX = p.x;
        mLastY = p.y;

        if (mCommand != null) {
            // check scaling handlers, rotation handler and, finally, shape itself
            mScalingHandler = mCommand.getBB().checkScalingHandler(p);
            if (mScalingHandler != null) {
                commitUndo();
                // This repeats the assignment made at the top of the method; handleMove measures
                // its first delta from this point.
                mLastX = p.x;
                mLastY = p.y;
                return SelectorTouchDownResult.from(mCommand);

            } else {
                mRotatingHandler = mCommand.getBB().checkRotatingHandler(p);
                if (mRotatingHandler != null) {
                    commitUndo();
                    // The start angle is taken between the touch and the box centre; handleMove
                    // turns the shape by how much this angle changes.
                    mLastAngle = MathUtils.getAngle(p.x, p.y,
                            mCommand.getBB().getCentre().x,
                            mCommand.getBB().getCentre().y);
                    return SelectorTouchDownResult.from(mCommand);

                } else {
                    BezierCommand c = (BezierCommand) CommandsManager.sInstance.findCommandInPoint(p, null);
                    // Touching empty space deselects the current command and tells the listener
                    // with null.
                    if (c == null) {
                        mCommand = null;
                        if (mListener != null) {
                            mListener.onSelected(null);
                        }
                        return TouchDownResult.empty();

                    } else if (c != mCommand) {
                        commitUndo();
                        mCommand = c;
                        if (mListener != null) {
                            mListener.onSelected(mCommand);
                        }
                        return SelectorTouchDownResult.from(mCommand);

                    } else {
                        // the same command is touched again, drag it
                        commitUndo();
                        return SelectorTouchDownResult.from(mCommand);
                    }
                }
            }

        } else {
            BezierCommand newCommand = (BezierCommand) CommandsManager.sInstance.findCommandInPoint(p, null);
            if (newCommand == null) {
                // The result of this call is not used; the next line builds the returned result.
                TouchDownResult.empty();
                return SelectorTouchDownResult.empty();

            } else {
                commitUndo();
                mCommand = newCommand;
                if (mListener != null) {
                    mListener.onSelected(mCommand);
                }
                return SelectorTouchDownResult.from(mCommand);
            }
        }
    }

    @Override
    public boolean handleMove(PointF p) {
        if (mCommand == null) {
            return false;
        }

        final float dx = p.x - mLastX;
        final float dy = p.y - mLastY;
        // Exactly one mode runs per move: rotate if a rotation handler is held, else scale, else
        // shift the whole curve. For example, with mLastX at 100 and p.x at 110, dx is 10 and the
        // curve shifts 10 to the right.
        if (mRotatingHandler != null) {
            // handleUp stores -Double.MIN_VALUE as "no angle", so a rotation move with no angle
            // from handleDown is skipped.
            if (mLastAngle != -Double.MIN_VALUE) {
                double angle = MathUtils.getAngle(p.x, p.y,
                        mCommand.getBB().getCentre().x, mCommand.getBB().getCentre().y);
                // The angle change is converted with Math.toDegrees before it reaches the curve; a
                // change of 0.1 gives about 5.73 degrees.
                double diff = angle - mLastAngle;
                mCommand.mCurve.moveRotateHandler(mRotatingHandler, (float) Math.toDegrees(diff));
                mLastAngle = angle;
            }
        } else if (mScalingHandler != null) {
            mCommand.mCurve.moveScaleHandler(mScalingHandler, dx, dy);
        } else {
            mCommand.mCurve.shiftBy(dx, dy);
        }

        // Saving the position after each step keeps dx and dy relative to the last event, not to
        // the first touch.
        mLastX = p.x;
        mLastY = p.y;

        return true;
    }

    @Override
    public boolean handleUp(PointF p) {
        mRotatingHandler = null;
        mScalingHandler = null;

        // Float.MIN_VALUE serves as the "no position" marker for the coordinates.
        mLastX = Float.MIN_VALUE;
        mLastY = Float.MIN_VALUE;
        mLastAngle = -Double.MIN_VALUE;

        return true;
    }

    @Override
    public void startEditCommand(BaseCommand c) {
        if (c instanceof BezierCommand) {
            mCommand = (BezierCommand) c;
            // The path is rebuilt as soon as the command becomes the selection, before it is drawn
            // or hit-tested.
            mCommand.mCurve.updatePath(true);
        }
    }

    @Override
    public void stopEditCommand() {
        // Both handlers are cleared too, so a later draw does not take a finished gesture as still
        // running.
        mCommand = null;
        mRotatingHandler = null;
        mScalingHandler = null;
    }

    @Override
    public void resetInternalState() {

    }

    @Override
    public void onDoubleTap(PointF p) {
        BezierCommand command = (BezierCommand) CommandsManager.sInstance.findCommandInPoint(p, null);
        editBezier(command);
    }

    /**
     * Calling commit on this writer always throws IllegalStateException.
     */
    public ISingleUndoWriter mUndoWriter = new ISingleUndoWriter() {
        @Override
        public void commit(ru.prinoto.stickman.editor2.tools.shapes.BezierCurve bc) {
            throw new IllegalStateException();
        }
    };

}
