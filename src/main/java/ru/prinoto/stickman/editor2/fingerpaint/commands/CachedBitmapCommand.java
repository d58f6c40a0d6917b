/*
 * Bitmap command that keeps only an id. The bitmap is fetched from an IBitmapsCache each time the
 * four-argument draw runs, while the ICommand draw does nothing.
 */
package ru.prinoto.stickman.editor2.fingerpaint.commands;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.fingerpaint.cache.IBitmapsCache;

/**
 * Lazy bitmap loaded at draw time.
 */
public class CachedBitmapCommand extends AbstractBitmapCommand {

    public final String mStoredId;
    
    public CachedBitmapCommand(@Nonnull String bitmapId) {
        super();
        mStoredId = bitmapId;
    }

    @Override
    public void draw(Canvas canvas, float[] offset) {
        // no cache!
    }

    /**
     * offset is dereferenced without a null check, unlike the other commands. The translation is
     * undone after drawing, so the canvas matrix is left as it was found.
     */
    public void draw(@Nonnull Canvas canvas, @Nonnull float[] offset, @Nonnull IBitmapsCache cache, @Nonnull Paint opPaint) {
        canvas.translate(offset[0], offset[1]);
        canvas.drawBitmap(cache.get(mStoredId), mTransform, opPaint);
        canvas.translate(-offset[0], -offset[1]);
    }

    @Override
    public CachedBitmapCommand copy() {
        // Carries the id rather than a bitmap, so the copy resolves through the same cache lookup.
        CachedBitmapCommand copy = new CachedBitmapCommand(mStoredId);
        copy.mTransform.set(mTransform);
        return copy;
    }

    /**
     * Callers must not ask this command for bounds; it throws IllegalStateException.
     */
    @Override
    public RectF boundingBox() {
        throw new IllegalStateException("not impl");
    }
}
