package ru.prinoto.stickman.host;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * Robolectric's main looper is paused: main-thread work runs when it is pumped, while Rx work on
 * io/computation runs on real threads.
 */
public final class MainLooper {

    public interface Condition {
        boolean ok() throws Exception;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps the main looper until the condition holds, for up to 10 s, then once more. */
    public static void waitFor(Condition c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (c.ok()) {
                idle();
                return;
            }
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }
}
