/*
 * Holds two independent tests. The first runs the download screen through its full lifecycle and
 * expects the connection toast and the activity finishing. The second registers a local broadcast
 * receiver for the service's own intent filter, starts the service with a download action and
 * path, and expects exactly one error broadcast and the service stopping itself. Both pump the
 * main looper before asserting, because the results are posted there.
 */
package ru.prinoto.stickman.remotedb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lansatro.animation2.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Content download from Firebase: there is no server here, so sign-in fails with the program's
 * connection message, and a download asked of the service ends in its error broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseDlActivityTest {

    @Test
    public void downloadScreenReportsThatTheServerCannotBeReached() {
        ActivityController<FirebaseDlActivity> controller = Robolectric.buildActivity(FirebaseDlActivity.class).setup();
        // setup only creates, starts and resumes; the toast and the finish come once the sign-in
        // failure is delivered on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(controller.get().getString(R.string.check_conn), ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        // Tears the activity down so it does not outlive the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void downloadServiceBroadcastsAnErrorAndStops() {
        Context app = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        // The receiver is registered before the service starts, so no broadcast is missed, and it
        // records actions in arrival order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, FirebaseDlService.getIntentFilter());

        Intent download = new Intent(app, FirebaseDlService.class)
                .setAction(FirebaseDlService.ACTION_DOWNLOAD)
                .putExtra(FirebaseDlService.EXTRA_DOWNLOAD_PATH, "obbs/main.1.com.lansatro.animation2.obb");
        // create then startCommand with flags 0 and start id 1 delivers the intent the way the
        // system would.
        FirebaseDlService service = Robolectric.buildService(FirebaseDlService.class, download)
                .create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one action arrives through the filter, so the error is the only outcome
        // reported.
        assertEquals(1, actions.size());
        assertEquals(FirebaseDlService.DOWNLOAD_ERROR, actions.get(0));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
