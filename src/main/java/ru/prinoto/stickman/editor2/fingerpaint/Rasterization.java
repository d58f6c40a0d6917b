/*
 * Turns vector command lists into bitmaps and thumbnails. rasterize measures one bounding box over
 * every frame of a picture. It draws each non-empty frame into a bitmap of that size, offset so
 * the box's top-left corner lands at the origin, then scales the bitmap down by canvasScaling and
 * stores the bitmap, pads and thumb on the frame. rasterizeBackground does the same for a
 * background but sizes its bitmap to the picture. Both build a fresh NoCache over the SVG
 * repository for measuring and drawing.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import java.util.Map;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.data.assets.SvgBitmapsRepository;
import ru.prinoto.stickman.editor2.fingerpaint.cache.IBitmapsCache;
import ru.prinoto.stickman.editor2.fingerpaint.cache.NoCache;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CachedBitmapCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;
import ru.prinoto.stickman.editor2.fingerpaint.commands.EraseCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.ICommand;
import ru.prinoto.stickman.editor2.fingerpaint.model.BonePicture;
import ru.prinoto.stickman.editor2.fingerpaint.model.PictureFrame;

public class Rasterization {

    private static final String TAG = "Rasterization";

    /**
     * Maps the stored bitmap's rectangle (0,0,w,h) through the command's transform. For example, a
     * 100x50 image scaled by 2 and moved by (10,0) yields (10,0,210,100).
     */
    private static RectF getBoundingBox(@Nonnull CachedBitmapCommand command, @Nonnull IBitmapsCache store) {
        int[] size = store.getBounds(command.mStoredId);
        Log.d("Raster", "" + size[0] + " " + size[1]);

        RectF rect = new RectF(0, 0, size[0], size[1]);
        command.mTransform.mapRect(rect);
        return rect;
    }

    /**
     * Erase commands are skipped, so they never enlarge the box. RectF.union ignores empty
     * rectangles and starts from the first non-empty one, so the origin is not forced in:
     * (10,10,50,50) joined with (40,-5,90,30) gives (10,-5,90,50). With no drawable commands the
     * box stays at all zeros.
     */
    private static RectF getCommandsBB(@Nonnull CommandsQueue commandsQueue, @Nonnull IBitmapsCache store) {
        RectF box = new RectF();

        for(ICommand command : commandsQueue.list()) {
            if (command instanceof CachedBitmapCommand) {
                final CachedBitmapCommand cachedBitmapCommand = (CachedBitmapCommand) command;
                box.union(getBoundingBox(cachedBitmapCommand, store));
            } else if (!(command instanceof EraseCommand)) {
                box.union(command.boundingBox());
            }
        }

        return box;
    }

    /**
     * Mutates the frames of the given picture in place and returns the same object. All frames
     * share one box, so every rasterized frame has the same bitmap size and the same pads.
     */
    static BonePicture rasterize(@Nonnull BonePicture picture, final float canvasScaling, @Nonnull SvgBitmapsRepository bitmapsRepo) {

            final NoCache store = new NoCache(bitmapsRepo);
            final CommandDrawer cmdDrawer = new CommandDrawer(store);

            System.currentTimeMillis();
            final RectF allFramesBB = new RectF();
            for (Map.Entry<Integer, PictureFrame> entry : picture.mFrames.entrySet()) {
                allFramesBB.union(getCommandsBB(entry.getValue().mCommands, store));
            }

            for (Map.Entry<Integer, PictureFrame> entry: picture.mFrames.entrySet()) {
                PictureFrame frame = entry.getValue();

                final Canvas canvas = new Canvas();
                // Frames with no commands keep whatever bitmap, pads and thumb they already had.
                if (frame.mCommands.mList.isEmpty()) {
                    continue;
                }

                // The pads record how far the box's corner sits from the origin, in scaled-down
                // pixels. With left -40, top 20 and canvasScaling 2, they become 20 and -10.
                frame.mXPad = -allFramesBB.left / canvasScaling;
                frame.mYPad = -allFramesBB.top / canvasScaling;

                // The bitmap size truncates the box size to whole pixels, and Bitmap.createBitmap
                // throws if either side comes out as zero.
                Bitmap b = Bitmap.createBitmap((int) (allFramesBB.width()),
                        (int) (allFramesBB.height()), Bitmap.Config.ARGB_8888);
                canvas.setBitmap(b);
                cmdDrawer.drawCommands(canvas, new float[]{-allFramesBB.left, -allFramesBB.top}, frame.mCommands);
                // The full-size drawing is shrunk by canvasScaling without filtering, so a 300x200
                // canvas at scaling 2 becomes 150x100.
                frame.mBitmap = Bitmap.createScaledBitmap(b,
                        (int)(b.getWidth() / canvasScaling), (int)(b.getHeight() / canvasScaling), false);

                frame.trim();

                // The thumb is made after trim, so it uses whatever trim leaves in mBitmap and the
                // pads.
                frame.mThumb = makeThumb(frame.mBitmap, (int)frame.mXPad, (int)frame.mYPad);
            }


        // The per-call store is evicted only once every frame has been drawn.
        store.evictAll();
            return picture;

    }

    /**
     * Bitmaps taller than 100 px are scaled to height 100 with the aspect ratio kept, so 300x400
     * uses scale 0.25 and becomes 75x100. Smaller ones get a mutable copy, so the marker is never
     * drawn onto the source. The marker is a black line starting at the pad point and running 200
     * source pixels to the right, with a radius-8 dot at its start and a radius-4 dot at its end.
     */
    public static Bitmap makeThumb(@Nonnull Bitmap b, int xpad, int ypad) {
        final float scale;

        Bitmap thumb;
        if (b.getHeight() > 100) {
            scale = 100f / b.getHeight();
            thumb = Bitmap.createScaledBitmap(b, (int)(b.getWidth() * scale), 100, true);
        } else {
            scale = 1f;
            thumb = b.copy(Bitmap.Config.ARGB_8888, true);
        }
        Canvas cnv = new Canvas(thumb);
        final Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStrokeWidth(5);
        p.setColor(Color.BLACK);


        // The pads are in source-bitmap pixels, so they are scaled by the same factor. Pad (40,60)
        // at scale 0.25 gives a line from (10,15) to (60,15).
        final float xp = xpad * scale;
        final float yp = ypad * scale;
        final float xp2 = xp + 200 * scale;

        cnv.drawLine(xp, yp, xp2, yp, p);

        p.setStyle(Paint.Style.FILL);
        // The circle radii are not scaled, so the dots keep the same pixel size at every thumb
        // height.
        cnv.drawCircle(xp, yp, 8, p);
        cnv.drawCircle(xp2, yp, 4, p);

        return thumb;
    }

    /**
     * A frame without a bitmap ends up with a null thumb. The pads are truncated to whole pixels,
     * the same as in rasterize.
     */
    public static void ensureThumb(@Nonnull PictureFrame frame) {
        frame.mThumb = frame.mBitmap == null
                ? null : makeThumb(frame.mBitmap, (int)frame.mXPad, (int)frame.mYPad);
    }

    /**
     * The bitmap takes the picture's size rather than the commands' box, and the commands are
     * shifted so the box's top-left corner lands at the origin. Anything past the picture's width
     * or height is clipped. When nothing is drawable the box is all zeros and no shift happens.
     */
    public static void rasterizeBackground(@Nonnull SaveTools.Bg bg, @Nonnull RectF pictureSize, @Nonnull SvgBitmapsRepository bitmapsRepo) {
        final NoCache store = new NoCache(bitmapsRepo);
        final CommandDrawer cmdDrawer = new CommandDrawer(store);

        RectF bbox = getCommandsBB(bg.mCommands, store);

        Bitmap b = Bitmap.createBitmap((int) (pictureSize.width()),
                (int) pictureSize.height(), Bitmap.Config.ARGB_8888);
        Canvas cnv = new Canvas(b);
        cmdDrawer.drawCommands(cnv, new float[]{-bbox.left, -bbox.top}, bg.mCommands);

        bg.mBitmap = b;
        bg.mThumb = makeBgThumb(b);
    }

    private static Bitmap makeBgThumb(@Nonnull Bitmap b) {
        // Scales to height 196, then keeps the leftmost 196x196 square, e.g. 1000x500 becomes
        // 392x196 then 196x196. Scaled width below 196 is kept whole.
        final float scale = 196f / b.getHeight();
        Bitmap thumb = Bitmap.createScaledBitmap(b, (int)(b.getWidth() * scale), 196, true);

        Bitmap res = Bitmap.createBitmap(thumb, 0, 0, Math.min(196, thumb.getWidth()), 196);
        return res;
    }

}
