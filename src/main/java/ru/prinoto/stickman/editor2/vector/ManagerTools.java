/*
 * Turns the current editor state into a saved background archive. doCreateBg picks the target
 * file: the edit path when one is set, or else a new time-stamped zip in State.mDir. It has
 * getBgResult fill in the background's screenshot, thumbnail and command list, writes the archive
 * with SaveTools, and returns an Intent carrying the path and name. screenshot renders the visible
 * commands through CommandDrawer.drawCommandsOnly into a new bitmap sized like the primary bitmap.
 * getBgResult and doCreateBg work on State's current background, which doCreateBg requires to be
 * set.
 */
package ru.prinoto.stickman.editor2.vector;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.fingerpaint.SaveTools;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

public class ManagerTools {

    private static final String TAG = "ManagerTools";

    /**
     * Throws IllegalStateException when no background is being edited; IOException comes from the
     * save.
     */
    public static Intent doCreateBg(CommandsManager cm) throws IOException {
        State state = cm.getState();
        if (state.mBackground == null) {
            throw new IllegalStateException();
        }

        String name;
        File bgPath = null;

        if (!TextUtils.isEmpty(state.mBgPath)) {
            // existing one
            name = state.mBgName;
            bgPath = new File(state.mBgPath); // overwrite
            Log.d(TAG, "Saving bg " + state.mBgName + " to " + state.mBgPath);
        } else {
            // new one
            long bgId = System.currentTimeMillis(); // unique name to prevent being overwritten
            name = bgId + "";
            bgPath = new File(state.mDir, bgId + ".zip");
            // The target directory may not exist yet, so it is created before SaveTools writes
            // into it.
            bgPath.getParentFile().mkdirs();
        }

        Bg2 bg = ManagerTools.getBgResult(cm, true, true);
        // name is empty or null only on the edit path when no name extra was passed; a
        // time-stamped name prefixed with "bg" is then used.
        String fname = TextUtils.isEmpty(name) ? "bg" + System.currentTimeMillis() : name;

        SaveTools.saveStickmanBg2(bg, bgPath);

        Intent res = new Intent();
        res.putExtra(State.EXTRA_BM_PATH, bgPath.getAbsolutePath());
        res.putExtra(State.EXTRA_NAME, fname);

        Log.d(TAG, "Created bg " + fname + " to " + bgPath.getAbsolutePath());

        return res;
    }

    /**
     * Fills fields on State's own Bg2 object and returns that same object rather than a new one.
     */
    public static Bg2 getBgResult(CommandsManager cm, boolean doScreenshot, boolean withBgCommand) {
        Bg2 res = cm.getState().mBackground;

        if (doScreenshot) {
            res.mResultBitmap = screenshot();
        }

        int[] dim = cm.getCanvasSize();
        // The scale maps the shorter canvas side onto the first thumbnail dimension. For example,
        // a 720x1280 canvas with a 200-wide thumbnail scales by 200/720 ≈ 0.278; the width then
        // fits exactly, and whatever falls past the thumbnail's bounds is cut off.
        float scaleFactor = SaveTools.Bg.THUMB_SIZE[0] / ((float) Math.min(dim[0], dim[1]));
        Matrix mPicMatrix = new Matrix();
        mPicMatrix.setScale(scaleFactor, scaleFactor);

        res.mThumb = Bitmap.createBitmap(SaveTools.Bg.THUMB_SIZE[0], SaveTools.Bg.THUMB_SIZE[1], Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(res.mThumb);
        // Sets bitmap filtering on every draw so the downscaled picture is smoothed.
        c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG));
        res.mThumb.eraseColor(res.mFillColor);
        // Falls back to a fresh screenshot when none was taken earlier.
        c.drawBitmap(res.mResultBitmap == null ? screenshot() : res.mResultBitmap,
                mPicMatrix, null);

        if (withBgCommand) {
            // The stored commands are a copy of the stack. A closed rectangle covering the whole
            // canvas, in the background fill color, is inserted at index 0 so the fill is saved as
            // the bottom vector command.
            res.mCommands = cm.stack().copy();
            BezierCurve curve = new BezierCurve();
            curve.addPoints(new BezierPoint(0, 0));
            curve.addPoints(new BezierPoint(dim[0], 0));
            curve.addPoints(new BezierPoint(dim[0], dim[1]));
            curve.addPoints(new BezierPoint(0, dim[1]));
            curve.setClosed(true);
            curve.mFillColor = cm.getState().mBackground.mFillColor;
            // The transparent, zero-width stroke leaves only the fill visible.
            curve.mStrokeColor = Color.TRANSPARENT;
            curve.mStrokeWidth = 0;
            BezierCommand bgCMD = new BezierCommand(curve);
            bgCMD.mName = "background";
            res.mCommands.add(0, bgCMD);
        }
        return res;
    }


    public static Bitmap screenshot() {
        CommandsManager mManager = CommandsManager.sInstance;
        Bitmap withBezier = Bitmap.createBitmap(mManager.mCommandDrawer.mPrimaryBitmap);
        withBezier.eraseColor(Color.TRANSPARENT);
        // The cleared bitmap receives the fill and all visible commands, without the tool layer.
        Canvas c = new Canvas(withBezier);
        mManager.mCommandDrawer.drawCommandsOnly(mManager, c);
        return withBezier;
    }
}
