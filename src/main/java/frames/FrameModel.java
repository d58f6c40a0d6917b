package frames;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ou.BonePaperDocument;

/**
 * The frames of the picture being drawn, as thumbs for the frames panel; current is the one the
 * document holds.
 */
public class FrameModel {

    public static final int THUMB_SIDE = 96;

    public final List<Bitmap> frames = new ArrayList<>();
    public int current;

    public static Bitmap thumbOf(BonePaperDocument doc) {
        float scale = Math.min(1f, THUMB_SIDE / (float) Math.max(doc.layer.getWidth(), doc.layer.getHeight()));
        return Bitmap.createScaledBitmap(doc.layer, Math.max(1, Math.round(doc.layer.getWidth() * scale)),
                Math.max(1, Math.round(doc.layer.getHeight() * scale)), true);
    }

    /**
     * Starts the list with the document as its only frame.
     */
    public void attach(BonePaperDocument doc) {
        release();
        frames.add(thumbOf(doc));
        current = 0;
    }

    /**
     * Puts the document's present look into the current frame's thumb.
     */
    public void sync(BonePaperDocument doc) {
        if (doc == null || doc.released) return;
        if (frames.isEmpty()) {
            attach(doc);
            return;
        }
        recycle(frames.set(current, thumbOf(doc)));
    }

    public void move(int from, int to) {
        Collections.swap(frames, from, to);
        if (current == from) current = to;
        else if (current == to) current = from;
    }

    public void release() {
        for (Bitmap b : frames) recycle(b);
        frames.clear();
        current = 0;
    }

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
