/*
 * Holds a bitmap with xpad and ypad offsets. empty() gives an instance with a null bitmap and zero
 * offsets, and scaled() resizes the bitmap and both offsets by one factor.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.graphics.Bitmap;

import javax.annotation.Nonnull;

public class Onion {

    public float xpad;
    public float ypad;

    public Bitmap bm;

    public Onion(Bitmap bm, float xpad, float ypad) {
        this.bm = bm;
        this.xpad = xpad;
        this.ypad = ypad;
    }

    public static Onion empty() {
        return new Onion(null, 0, 0);
    }

    /**
     * Needs a non-null bm. Width, height and both pads are multiplied by one factor, and the sizes
     * are truncated to int: a factor of 0.5 on a 101x40 bitmap with xpad 10 gives 50x20 and xpad
     * 5.
     */
    public static Onion scaled(@Nonnull Onion onion, float factor) {
        int w = (int) (onion.bm.getWidth() * factor);
        int h = (int) (onion.bm.getHeight() * factor);
        float xpad = onion.xpad * factor;
        float ypad = onion.ypad * factor;
        Bitmap scaled = Bitmap.createScaledBitmap(onion.bm, w, h, true);
        return new Onion(scaled, xpad, ypad);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Onion)) {
            return false;
        }

        Onion other = (Onion) o;
        // If either bitmap is null, they match only when both are null; otherwise only byte counts
        // are compared, not pixels.
        boolean sameBitmap = (bm == null || other.bm == null) ? bm == other.bm : other.bm.getByteCount() == bm.getByteCount();
        return sameBitmap && xpad == other.xpad && ypad == other.ypad;
    }
}
