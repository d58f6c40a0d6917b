/*
 * Abstract base for drawing commands. Each instance takes an id from a shared static counter and
 * carries a visibility flag and a name. It may also own a bitmap and a file holding a stored
 * bitmap, and freeResources releases both. Subclasses supply drawing, copying, the opacity check
 * and the bounding box, while center, containsExact and getType default to null or false.
 */
package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import java.io.File;

import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;

public abstract class BaseCommand implements Command {

    protected static int COMMAND_COUNTER = 0;

    public boolean mVisible = true;

    public boolean mInitialDrawingMode = true;

    protected Bitmap mBitmap;
    protected File mFileToStoredBitmap;
    public String mName;

    /**
     * Every new instance takes the next value of the shared counter, but a subclass copy may
     * overwrite it so the copy keeps its source's id.
     */
    public int id = ++COMMAND_COUNTER;

    @Override
    public abstract void run(Canvas canvas, Bitmap additionalBitmap);
    public abstract BaseCommand copy();
    public abstract boolean hasOpacity();
    public boolean isTrivial() {
        return false;
    }
    public ToolsManager.TOOL getType() {
        return null;
    }

    /**
     * generate a new id
     */
    public void genNewId() {
        id = ++COMMAND_COUNTER;
    }

    /**
     * Represents a bounding box of the command
     */
    public abstract BoundingBox getBB();

    public PointF center() { return null; }

    public boolean containsExact(PointF p) { return false; }

    @Override
    public void freeResources() {
        // The bitmap reference is nulled after recycling, so a second call skips it; the file
        // reference is kept, and the exists check makes a repeat delete a no-op.
        if (mBitmap != null && (!mBitmap.isRecycled())) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (mFileToStoredBitmap != null && mFileToStoredBitmap.exists()) {
            mFileToStoredBitmap.delete();
        }
    }
}
