/*
 * Shared Robolectric helpers for the media tests. idle runs the main looper's queued tasks, and
 * await repeats sleep and idle until a condition holds or ten seconds pass. drag, tap and pinch
 * build MotionEvent sequences with one shared down time, dispatch them straight to a view and
 * recycle each one. writePng writes a single-colour PNG to import.
 */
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
        // The limit is ten seconds of wall time; when it is reached, the assertion fails the test
        // with the name of what was awaited.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Sleeping lets the Rx io threads run, and idle then delivers the results they posted
            // to the main thread.
            Thread.sleep(20);
            idle();
        }
    }

    /** One finger down, moved by (dx, dy) in a few steps, and up. */
    public static void drag(View v, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        send(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four move steps split the offset evenly. For dx 120 from x 200, the pointer passes 230,
        // 260, 290 and 320, and the up event lands at 320.
        for (int i = 1; i <= 4; i++) {
            send(v, MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        }
        send(v, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    public static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        send(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        send(v, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Two fingers around (cx, cy) spread from gap to gap * factor. */
    public static void pinch(View v, float cx, float cy, float gap, float factor) {
        long t = SystemClock.uptimeMillis();
        send(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - gap / 2, cy, 0));
        // The second finger goes down with pointer index 1 shifted into the action, while the
        // first finger stays at cx - gap/2, where its own down event put it.
        send(v, twoFingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, gap));
        int steps = 6;
        float g = gap;
        for (int i = 1; i <= steps; i++) {
            // The gap grows linearly to gap * factor. For gap 400 and factor 2 over six steps, the
            // gaps run about 467, 533, 600, 667, 733 and 800.
            g = gap * (1 + (factor - 1) * i / steps);
            send(v, twoFingers(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, cx, cy, g));
        }
        // Pointer 1 lifts at the final gap, and then pointer 0 lifts at its last place, cx - g/2.
        send(v, twoFingers(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, g));
        send(v, MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, cx - g / 2, cy, 0));
    }

    private static MotionEvent twoFingers(long down, long t, int action, float cx, float cy, float gap) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits left of the centre and pointer 1 right of it, each half the gap away,
            // on the same y.
            coords[i].x = cx + (i == 0 ? -gap / 2 : gap / 2);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void send(View v, MotionEvent e) {
        v.dispatchTouchEvent(e);
        // The event goes back to the pool after dispatch, so it must not be kept or reused.
        e.recycle();
    }

    public static File writePng(File file, int w, int h, int color) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        // The parent folder is created first so that the stream can open. The quality value has no
        // effect on PNG, which is lossless.
        file.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return file;
    }
}
