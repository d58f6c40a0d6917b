/*
 * Renders the command stack onto a view canvas through two offscreen bitmaps the size of the
 * screen. draw fills the canvas with the state's fill color and runs the visible commands below
 * the current tool's command into the primary bitmap. It then lets the tool draw its shape, runs
 * the commands above into the secondary bitmap, and finally lets the tool draw its controls, so
 * the edited command sits between the two layers. When the tool's command is not in the stack,
 * drawCommandsOnly runs every visible command into the primary bitmap alone. initialiseNewBitmaps
 * must run before any drawing, because the other methods use both bitmaps.
 */
package ru.prinoto.stickman.editor2.vector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import com.lansatro.commons.utils.ScrProps;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.tools.ToolsManager;

public class CommandDrawer {

    /**
     * Compile-time switch; when true, each visible command's stack index is written at its center,
     * red below the tool and green above it.
     */
    private static final boolean DRAW_DEBUG_LABELS = false;
    private Paint mDebugPaint = new Paint();
    private Paint mOpsPaint = new Paint();
    /**
     * One canvas is reused for both offscreen bitmaps, and setBitmap retargets it before each
     * pass, so commands run into whichever bitmap was bound last.
     */
    private Canvas mWorkingBitmapCanvas = new Canvas();
    /**
     * Its width and height define the canvas size that CommandsManager and ManagerTools use for
     * bounding boxes, thumbnails and screenshots.
     */
    public Bitmap mPrimaryBitmap;
    public Bitmap mSecondaryBitmap;

    public CommandDrawer() {
        mDebugPaint.setColor(Color.RED);
        mDebugPaint.setTextSize(18);
    }

    void initialiseNewBitmaps() {
        mPrimaryBitmap = Bitmap.createBitmap(ScrProps.screenWidth, ScrProps.screenHeight, Bitmap.Config.ARGB_8888);
        // A mutable copy, so both layers share the screen dimensions.
        mSecondaryBitmap = mPrimaryBitmap.copy(Bitmap.Config.ARGB_8888, true);
    }


    void resetBitmaps() {
        mPrimaryBitmap.eraseColor(Color.TRANSPARENT);
        mSecondaryBitmap.eraseColor(Color.TRANSPARENT);
    }

    /**
     * Paints the background's initial bitmap at the origin of the primary bitmap so commands land
     * over it; both mBackground and its bitmap may be null, and then nothing is drawn.
     */
    private void drawInitialBitmapIfNeeded(CommandsManager cm) {
        Bitmap bm = cm.getState().mBackground == null ? null : cm.getState().mBackground.mInitialBitmap;
        if (bm != null) {
            mWorkingBitmapCanvas.setBitmap(mPrimaryBitmap);
            mWorkingBitmapCanvas.drawBitmap(bm, 0, 0, mOpsPaint);
        }
    }

    /**
     * Commands are divided into two groups.
     *
     * <ul>
     * <li>Commands below the current tool's command</li>
     * <li>Commands above it</li>
     * </ul>
     *
     * They are drawn separately, and the current command itself is drawn
     * by the tool in between.
     *
     * @param canvas
     */
    public void draw(CommandsManager cm, Canvas canvas) {

        // The bitmaps persist between calls, so earlier pixels stay in them; they are wiped here
        // only when some command reports opacity.
        if (cm.hasOpacity()) {
            mPrimaryBitmap.eraseColor(Color.TRANSPARENT);
            mSecondaryBitmap.eraseColor(Color.TRANSPARENT);
        }

        drawInitialBitmapIfNeeded(cm);

        // optimisation hack
        if (!cm.mNoClip) {
            // Clipping to the bitmap size keeps the fill color below inside the drawable area.
            Rect clipBounds = new Rect(0, 0, mPrimaryBitmap.getWidth(), mPrimaryBitmap.getHeight());
            canvas.clipRect(clipBounds);
        }

        canvas.drawColor(cm.getState().getFillColor());

        if (cm.stack().isEmpty()) {
            canvas.drawBitmap(mPrimaryBitmap, 0, 0, null);
            return;
        }

        // split is the stack index of the tool's command, or -1 when the tool has none or its id
        // is not found. For example, with 5 commands and the tool's command at index 2, indices
        // 0–1 go to the primary bitmap and 3–4 to the secondary.
        int split = ToolsManager.getCurrentTool().mCommand == null ? -1 : cm.findCommandIndexById(ToolsManager.getCurrentTool().mCommand.id);

        if (split == -1) {
            drawCommandsOnly(cm, canvas);
            return;
        }

        StringBuilder log = new StringBuilder();

        mWorkingBitmapCanvas.setBitmap(mPrimaryBitmap);

        // first pass
        int id;
        for (id = 0; id < split; id++) {

            BaseCommand cmd = cm.getCommand(id);

            log.append(cmd.id).append(":");

            if (cmd.mVisible) {
                cmd.run(mWorkingBitmapCanvas, mPrimaryBitmap);
                mDebugPaint.setColor(Color.RED);
                PointF cp = cmd.center();
                if (DRAW_DEBUG_LABELS && cp != null) {
                    mWorkingBitmapCanvas.drawText(cm.stack().indexOf(cmd) + "", cp.x, cp.y, mDebugPaint);
                }
            }
        }

        canvas.drawBitmap(mPrimaryBitmap, 0, 0, null);

        // tool
        Log.i("draw", "CommandDrawer.draw drawing the tool");
        // The flags must be set before draw, so that this first call paints only the tool's shape,
        // over the lower commands.
        ToolsManager.getCurrentTool().mDrawControls = false;
        ToolsManager.getCurrentTool().mDrawShape = true;
        ToolsManager.getCurrentTool().draw(canvas);

        log.append(String.format("TOOL(%s)", ToolsManager.getCurrentTool().getType()));

        // After the first loop id equals split; stepping past it keeps the tool's command from
        // being drawn twice.
        id++; // skip current command, it is drawn by tool above

        // The upper commands go into a separate bitmap so they can be composited over the tool
        // shape already on the canvas.
        mWorkingBitmapCanvas.setBitmap(mSecondaryBitmap);

        // second pass
        for (; id < cm.stack().size(); id++) {

            BaseCommand cmd = cm.getCommand(id);

            if (cmd.mVisible) {

                log.append(cmd.id).append(":");

                cmd.run(mWorkingBitmapCanvas, mSecondaryBitmap);
                mDebugPaint.setColor(Color.GREEN);
                PointF cp = cmd.center();
                if (DRAW_DEBUG_LABELS && cp != null) {
                    mWorkingBitmapCanvas.drawText(cm.stack().indexOf(cmd) + "", cp.x, cp.y, mDebugPaint);
                }
            }
        }
        canvas.drawBitmap(mSecondaryBitmap, 0, 0, null);

        Log.i("draw", "CommandDrawer.draw draw controls elements");
        // tool
        ToolsManager.getCurrentTool().mDrawShape = false;
        // The second tool draw paints only the controls, which keeps the handles above every
        // command.
        ToolsManager.getCurrentTool().mDrawControls = true;
        ToolsManager.getCurrentTool().draw(canvas);
    }


    /**
     * Draws the fill and every visible command in stack order with no tool layer;
     * ManagerTools.screenshot uses it to render into a fresh bitmap.
     */
    public void drawCommandsOnly(CommandsManager cm, Canvas canvas) {
        drawInitialBitmapIfNeeded(cm);

        // The fill is a rect over the bitmap area rather than drawColor, so it covers only that
        // region when the target canvas is larger.
        mOpsPaint.setColor(cm.getState().getFillColor());
        canvas.drawRect(0, 0, mPrimaryBitmap.getWidth(), mPrimaryBitmap.getHeight(), mOpsPaint);

        if (cm.stack().isEmpty()) {
            canvas.drawBitmap(mPrimaryBitmap, 0, 0, null);
            return;
        }

        mWorkingBitmapCanvas.setBitmap(mPrimaryBitmap);
        for (int i = 0; i < cm.stack().size(); i++) {
            BaseCommand cmd = cm.getCommand(i);
            if (cmd.mVisible) {
                cmd.run(mWorkingBitmapCanvas, mPrimaryBitmap);
            }
        }
        canvas.drawBitmap(mPrimaryBitmap, 0, 0, null);
    }

}
