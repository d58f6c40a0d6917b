package ru.prinoto.stickman.features.background;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** Waiting for the screens' Rx work and touching their views, shared by the media tests. */
public final class MediaTestSupport {

    private MediaTestSupport() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps the main looper until the condition holds; Rx io work runs on real threads. */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    /** One finger down, moved by (dx, dy) in a few steps, and up. */
    public static void drag(View v, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        send(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            send(v, MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        }
        send(v, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    private static void send(View v, MotionEvent e) {
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    public static File writePng(File file, int w, int h, int color) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        file.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return file;
    }
}
