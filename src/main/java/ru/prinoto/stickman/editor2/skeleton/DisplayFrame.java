/*
 * A bitmap plus its offset within a cropped image, with one lazily built shared placeholder whose
 * bitmap is BitmapUtils.pixel.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.graphics.Bitmap;

import com.lansatro.commons.utils.BitmapUtils;

public class DisplayFrame {

    public Bitmap bitmap;

    /**
     * Shift of a bitmap in cropped bitmaps.
     */
    public float xpad, ypad;

    private static DisplayFrame STUB = null;

    /**
     * Synchronized so that concurrent first callers still share a single instance.
     */
    public static synchronized DisplayFrame stub() {
        if (STUB == null) {
            STUB = new DisplayFrame();
            STUB.bitmap = BitmapUtils.pixel;
        }
        return STUB;
    }

}
