/*
 * Deprecated command holding its own bitmap from the constructor; run only clears the extra bitmap
 * and logs when a bitmap is held, and getBB always throws IllegalArgumentException.
 */
package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;

@Deprecated
public abstract class BitmapCommand extends BaseCommand {

    
    public BitmapCommand(Bitmap b) {
        // A null argument leaves mBitmap null, which makes run do nothing.
        if (b != null) {
            mBitmap = Bitmap.createBitmap(b);
        }
    }

    @Override
    public void run(Canvas canvas, Bitmap additionalBitmap) {
        if (mBitmap != null) {
            if (additionalBitmap != null) {
                additionalBitmap.eraseColor(0);
            }

            Log.e("!!!!!!!!!!", "BM COMMANS");
        }
    }

    @Override
    public BoundingBox getBB() {
        throw new IllegalArgumentException();
    }


}
