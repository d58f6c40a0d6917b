/*
 * Singleton front end for the command list that State.getStack selects: the background's, the bone
 * frame's or the plain editor stack. The editing methods add, copy, delete, reorder and hit-test
 * commands by their index in that list. A higher index is drawn later and so lies on top. Drawing
 * is delegated to the owned CommandDrawer, whose bitmaps must be created by init before drawing,
 * getCanvasSize or calculateJoinedBB. Undo snapshots live in UndoRedoManager: deleteCommand takes
 * one before removing, and undo refills the stack from a restored snapshot.
 */
package ru.prinoto.stickman.editor2.vector;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.commands.UndoRedoManager;
import ru.prinoto.stickman.editor2.tools.ToolsManager;

public class CommandsManager {

    public static final CommandsManager sInstance = new CommandsManager();

    public CommandDrawer mCommandDrawer = new CommandDrawer();

    private float mScale = 1f;

    // when set, the canvas is not clipped to the bitmap bounds
    public boolean mNoClip = false;

    private CommandsManager() {
    }

    /**
     * Returns the command one index lower, which is the one drawn just beneath cmd.
     */
    public BaseCommand below(BaseCommand cmd) {
        int indBelow = stack().indexOf(cmd) - 1;
        return stack().get(indBelow);
    }

    /**
     * Union of the bounding boxes of all non-trivial commands, clamped to the primary bitmap. For
     * example, boxes (-10,5)-(50,60) and (40,20)-(900,300) on a 720x1280 bitmap give
     * (0,5)-(720,300). Returns null when the union starts past the right or bottom edge. That
     * includes the case with no non-trivial commands, since the minima then stay at
     * Float.MAX_VALUE.
     */
    public RectF calculateJoinedBB() {
        float mostTop = Float.MAX_VALUE;
        float mostLeft = Float.MAX_VALUE;
        float mostRight = -Float.MAX_VALUE;
        float mostBottom = -Float.MAX_VALUE;

        for (BaseCommand bc : stack()) {
            if (bc.isTrivial()) {
                continue;
            }
            RectF curveRect = ((BezierCommand) bc).mCurve.getBoundingBox().update();
            if (curveRect.top < mostTop) {
                mostTop = curveRect.top;
            }
            if (curveRect.bottom > mostBottom) {
                mostBottom = curveRect.bottom;
            }
            if (curveRect.left < mostLeft) {
                mostLeft = curveRect.left;
            }
            if (curveRect.right > mostRight) {
                mostRight = curveRect.right;
            }
        }

        int cw = mCommandDrawer.mPrimaryBitmap.getWidth();
        int ch = mCommandDrawer.mPrimaryBitmap.getHeight();

        // whole bitmap is empty
        if (mostLeft >= cw || mostTop >= ch) {
            return null;
        }

        if (mostRight > cw) {
            mostRight = cw;
        }
        if (mostBottom > ch) {
            mostBottom = ch;
        }
        if (mostLeft < 0) {
            mostLeft = 0;
        }
        if (mostTop < 0) {
            mostTop = 0;
        }
        return new RectF(mostLeft, mostTop, mostRight, mostBottom);

    }

    /**
     * False for null, or when cmd is already at index 0, the bottom of the draw order.
     */
    public boolean canGoDown(BaseCommand cmd) {
        if (cmd == null) return false;
        return stack().indexOf(cmd) != 0;
    }

    /**
     * False for null, or when cmd is already the last element, the top of the draw order.
     */
    public boolean canGoUp(BaseCommand cmd) {
        if (cmd == null) return false;
        return stack().indexOf(cmd) != (stack().size() - 1);
    }

    /**
     * Empties the stack and also clears the UndoRedoManager, so the removed commands cannot be
     * brought back by undo.
     */
    public void clear() {
        stack().clear();

        UndoRedoManager.sInstance.clear();
    }

    /**
     * Appends at the end, so the new command is drawn above all others.
     */
    public boolean commitCommand(BaseCommand cmd) {
        return stack().add(cmd);
    }

    public void commitCommands(BaseCommand... cmds) {
        for (BaseCommand cmd : cmds) {
            commitCommand(cmd);
        }
    }

    // bump up undo/redo.
    public void commitToUndoManager() {
        // Hands the current stack to UndoRedoManager; deleteCommand calls this before changing the
        // stack, so undo returns to the state before the change.
        UndoRedoManager.sInstance.commit(stack());
    }

    public BezierCommand copyCurrent(BezierCommand cmd) {
        if (cmd == null) {
            return null;
        }

        // The copy gets a fresh id so findCommandIndexById can tell it from its source. It is
        // shifted 30 units right and down so it sits beside the original, then placed on top.
        BezierCommand cmdCopy = cmd.copy();
        cmdCopy.genNewId();

        cmdCopy.mCurve.shiftBy(30, 30);
        commitCommand(cmdCopy);

        return cmdCopy;
    }

    public void deleteCommand(BaseCommand cmd) {
        if (cmd == null) {
            return;
        }

        // The snapshot is taken before removal so that undo restores the deleted command.
        commitToUndoManager();

        stack().remove(cmd);
    }

    // deletes trivial commands
    public void deleteTrivialCommands() {
        // Removing through the iterator lets the list be filtered in place while it is walked.
        Iterator<BaseCommand> it = stack().iterator();
        while (it.hasNext()) {
            BaseCommand bc = it.next();
            if (bc.isTrivial()) {
                it.remove();
            }
        }
    }

    public void draw(Canvas canvas) {
        mCommandDrawer.draw(this, canvas);
    }

    public void drawCommandsOnly(Canvas canvas) {
        mCommandDrawer.drawCommandsOnly(this, canvas);
    }


    /**
     * Finds topmost element in point p
     *
     * @param p
     * @param exclude
     * @return
     */
    public BaseCommand findCommandInPoint(PointF p, BaseCommand exclude) {

        // The walk goes from the top of the stack down, so the first match collected is the
        // topmost command containing p that is not exclude.
        LinkedList<BaseCommand> candidates = new LinkedList<BaseCommand>();

        Iterator<BaseCommand> it = stack().descendingIterator();

        if (!it.hasNext()) {
            return null;
        }

        while (it.hasNext()) {
            BaseCommand bc = it.next();
            if (bc.containsExact(p) && bc != exclude) {
                candidates.add(bc);
            }
        }

        return candidates.size() == 0 ? null : candidates.getFirst();

    }

    /**
     * Linear search returning the stack index of the id, or -1 when absent; CommandDrawer.draw
     * treats -1 as "no tool command" and draws all commands in one pass.
     */
    public int findCommandIndexById(int id) {
        for (BaseCommand bc : stack()) {
            if (bc.id == id) {
                return stack().indexOf(bc);
            }
        }
        return -1;
    }

    int[] getCanvasSize() {
        return new int[]{mCommandDrawer.mPrimaryBitmap.getWidth(), mCommandDrawer.mPrimaryBitmap.getHeight()};
    }

    /**
     * Returns null instead of throwing for an index at or past the end; a negative index is passed
     * on to the list.
     */
    public synchronized BaseCommand getCommand(int i) {
        if (i >= stack().size()) {
            return null;
        }
        return stack().get(i);
    }

    public float getScaleFactor() {
        return mScale;
    }

    public State getState() {
        return State.sInstance;
    }

    /**
     * Swaps cmd with the command below it, one step back in draw order; returns false for null or
     * when cmd is already at the bottom.
     */
    public boolean goDown(BaseCommand cmd) {
        if (cmd == null) return false;
        if (canGoDown(cmd)) {
            int ind = stack().indexOf(cmd);
            Collections.swap(stack(), ind, ind - 1);
            return true;
        }
        return false;
    }

    /**
     * Swaps cmd with the command above it, one step forward in draw order; returns false for null
     * or when cmd is already on top.
     */
    public boolean goUp(BaseCommand cmd) {
        if (cmd == null) return false;
        if (canGoUp(cmd)) {
            int ind = stack().indexOf(cmd);
            Collections.swap(stack(), ind, ind + 1);
            return true;
        }
        return false;
    }

    /**
     * True as soon as any command reports opacity; CommandDrawer.draw then wipes both bitmaps
     * before painting.
     */
    boolean hasOpacity() {
        for (BaseCommand bc : stack()) {
            if (bc.hasOpacity()) {
                return true;
            }
        }
        return false;
    }

    public void init() {
        mCommandDrawer.initialiseNewBitmaps();
    }

    // called right before the current tool changes
    public void preToolChange() {
        // the current bezier command leaves its initial drawing mode
        if (ToolsManager.getCurrentTool().getType() == ToolsManager.TOOL.BEZIER && ToolsManager.getCurrentTool().mCommand != null) {
            ToolsManager.getCurrentTool().mCommand.mInitialDrawingMode = false;
        }
        // Trivial commands are removed on every tool change, and then the drawer's bitmaps are
        // wiped.
        deleteTrivialCommands();
        redraw();
    }

    public void redraw() {
        // Only clears the offscreen bitmaps; nothing is painted until the next draw call.
        mCommandDrawer.resetBitmaps();
    }

    public void setNewStack(CommandStack stack) {
        // clear runs first, so the undo history is dropped along with the old commands before the
        // given ones are appended in order.
        clear();
        stack().addAll(stack);
    }

    public void setScaleFactor(float f) {
        mScale = f;
    }

    /**
     * Resolved on every call, so it follows whichever background, bone or pure stack State
     * currently holds.
     */
    CommandStack stack() {
        return getState().getStack();
    }

    public void undo() {
        // With no snapshots undo does nothing. Otherwise the live list object is kept and
        // refilled, so holders of a reference to it see the restored commands.
        if (UndoRedoManager.sInstance.hasSnapshots()) {
            stack().clear();
            stack().addAll(UndoRedoManager.sInstance.undo());
        }
    }

}
