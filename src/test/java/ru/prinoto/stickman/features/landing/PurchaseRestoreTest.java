/*
 * Starts a purchase restore from a bare Robolectric activity, where no billing service answers,
 * and checks that it gives up without unlocking anything. The test polls the main looper until the
 * restore writes under its log tag, then checks the first message and the stored purchase state.
 */
package ru.prinoto.stickman.features.landing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import ru.prinoto.stickman.utils.DbUtils;

/** Restoring through the Checkout library: with no store to ask, nothing is restored. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRestoreTest {

    @Test
    public void restoreWithoutTheStoreUnlocksNothing() throws Exception {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        PurchaseRestore restore = new PurchaseRestore();
        restore.initBilling(host.get());
        // Polls for up to five seconds, and each pass runs the main-thread tasks already posted.
        // The sleep lets work off the main thread catch up before the next check.
        long end = System.currentTimeMillis() + 5000;
        while (ShadowLog.getLogsForTag("purRestore").isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        restore.stop();
        // The log list is read after the loop, so a restore that never logged makes get(0) throw
        // here instead of failing an assertion.
        assertEquals("cannot connect to GP", ShadowLog.getLogsForTag("purRestore").get(0).msg);
        assertFalse(DbUtils.isUnlockedAll());
        assertTrue(DbUtils.getPurchases(host.get()).isEmpty());
    }
}
