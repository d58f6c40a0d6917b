/*
 * Replays a queue of drawing commands onto a canvas at a given origin, dispatching each one by its
 * runtime type. Stored and cached bitmap commands also receive the shared bitmap cache and one
 * reusable default paint, while any other command draws itself from the canvas and origin alone.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.graphics.Canvas;
import android.graphics.Paint;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.fingerpaint.cache.IBitmapsCache;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CachedBitmapCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;
import ru.prinoto.stickman.editor2.fingerpaint.commands.ICommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.StoredBitmapCommand;

public class CommandDrawer {

    private static final boolean DRAW_COMMANDS_BB = false;

    private final Paint mDefaultPaint = new Paint();

    private final IBitmapsCache mCache;

    public CommandDrawer(@Nonnull IBitmapsCache cache) {
        mCache = cache;
    }

    private void draw(@Nonnull ICommand command, @Nonnull Canvas canvas, @Nonnull float[] origin) {
        // The checks run in this order, so a command matching the stored type is never tried as a
        // cached one.
        if (command instanceof StoredBitmapCommand) {
            ((StoredBitmapCommand)command).draw(canvas, origin, mCache, mDefaultPaint);
        } else if (command instanceof CachedBitmapCommand) {
            ((CachedBitmapCommand)command).draw(canvas, origin, mCache, mDefaultPaint);
        } else {
            command.draw(canvas, origin);
        }
    }

    public IBitmapsCache cache() {
        return mCache;
    }

    public void drawCommands(@Nonnull Canvas canvas, @Nonnull float[] origin, @Nonnull CommandsQueue list) {
        // Commands are drawn in list order, so later ones paint over earlier ones.
        for (ICommand command : list.mList) {
            draw(command, canvas, origin);
        }
    }
}
