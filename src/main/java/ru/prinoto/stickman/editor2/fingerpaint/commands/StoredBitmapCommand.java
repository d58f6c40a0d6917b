/*
 * Draws a bitmap fetched from a cache by its stored id, shifted by an offset and placed by the
 * inherited transform; only the cache-aware overload renders, and a copy keeps the id and the
 * transform values.
 */
package ru.prinoto.stickman.editor2.fingerpaint.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.fingerpaint.cache.IBitmapsCache;

public class StoredBitmapCommand extends AbstractBitmapCommand {

    public final String mStoredId;

    public StoredBitmapCommand(@Nonnull String id) {
        mStoredId = id;
    }

    public void draw(@Nonnull Canvas canvas, @Nonnull float [] dxdy, @Nonnull IBitmapsCache cmnBitmapsCache, @Nonnull Paint sOpPaint) {
        canvas.translate(dxdy[0], dxdy[1]);

        Bitmap bitmap = cmnBitmapsCache.get(mStoredId);
        canvas.drawBitmap(bitmap, mTransform, sOpPaint);

        // Undoes the shift so later drawing on the same canvas is not offset.
        canvas.translate(-dxdy[0], -dxdy[1]);
    }

    @Override
    public void draw(Canvas canvas, float[] dxdy) {
        // stored bitmaps are drawn only through the cache-aware overload
    }

    @Override
    public RectF boundingBox() {
        throw new IllegalStateException("not impl");
    }

    @Override
    public StoredBitmapCommand copy() {
        StoredBitmapCommand com = new StoredBitmapCommand(this.mStoredId);
        // Copies the values into the new command's own transform, so changing one command leaves
        // the other unchanged.
        com.mTransform.set(this.mTransform);
        return com;
    }

}
