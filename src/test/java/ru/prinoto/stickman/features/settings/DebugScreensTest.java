/*
 * Checks the debug screens that add and delete stored purchases, the subs3 sample screens, and the
 * locale receiver, against the program's shared purchase database, billing client and manifest.
 * Much of this work finishes asynchronously, so the tests poll with await, which sleeps and drains
 * the main looper until a condition holds or twenty seconds pass. storedPurchases counts rows
 * through its own PurchaseDatabase, separately from any screen. QueryPurchasesTest is destroyed at
 * the end and the EventBus subscriber is unregistered, so neither lingers in shared state.
 */
package ru.prinoto.stickman.features.settings;

import static org.junit.Assert.*;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.subs3.billingv3.core.BillingClientLifecycle.BillingConnectionException;
import com.example.subs3.ui.QueryPurchasesTest;
import com.example.subs3.ui.RetrieveInapps;
import com.lansatro.animation2.R;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.billing_core.PurchaseDatabase;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.units.manifest.ManifestUpdateEvent;

/** The debug purchase screens (the program's and the subs3 sample's) and the locale receiver. */
@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {

    @Test
    public void adminkaAddsAndDeletesStoredPurchaseIds() {
        Adminka adminka = Robolectric.buildActivity(Adminka.class).setup().visible().get();
        // Runs what the screen posted to the main looper during setup, so its buttons act on
        // loaded state.
        SettingsTest.idle();
        adminka.findViewById(R.id.adm_add).performClick();
        assertEquals(1, storedPurchases());

        // A second Adminka is built so its list is loaded afresh from the database and shows the
        // purchase the first one added.
        Adminka again = Robolectric.buildActivity(Adminka.class).setup().visible().get();
        SettingsTest.idle();
        ListView list = again.getListView();
        ListAdapter rows = list.getAdapter();
        // Position 0 is a header row, so the single purchase sits at position 1.
        assertEquals("header and one purchase", 2, rows.getCount());
        View row = rows.getView(1, null, list);
        assertEquals("all", ((android.widget.TextView) row.findViewById(R.id.adm_tw)).getText().toString());
        row.findViewById(R.id.adm_del).performClick();
        assertEquals(0, storedPurchases());
    }

    @Test
    public void adminka2SwitchesFollowTheStoredSkus() throws Exception {
        Adminka2 adminka = Robolectric.buildActivity(Adminka2.class).setup().visible().get();
        SettingsTest.idle();
        assertFalse(adminka.demoswitchAll.isChecked());

        adminka.addAll.performClick();
        // The switches follow the stored skus asynchronously, so the test polls until adding all
        // has turned on both the all switch and the ads switch.
        await(() -> adminka.demoswitchAll.isChecked() && adminka.demoswitchAds.isChecked());
        assertTrue(adminka.text.getText().toString().contains("all"));

        adminka.delAll.performClick();
        await(() -> !adminka.demoswitchAll.isChecked());
    }

    @Test
    public void queryPurchasesScreenShowsNothingOwnedWithoutAStore() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), QueryPurchasesTest.class);
        ActivityController<QueryPurchasesTest> controller = Robolectric.buildActivity(QueryPurchasesTest.class, open).setup().visible();
        QueryPurchasesTest screen = controller.get();
        TextView inapp = screen.findViewById(R.id.inapp_state);
        TextView sub = screen.findViewById(R.id.sub_state);
        // Both texts are filled in later, so the wait is for both to be non-empty before they are
        // compared.
        await(() -> inapp.length() > 0 && sub.length() > 0);
        assertEquals("NOO", inapp.getText().toString());
        assertEquals("No subs", sub.getText().toString());
        // closed, so its observers of the shared purchase store don't outlive the test
        controller.destroy();
    }

    @Test
    public void retrieveInappsOpensOnTheSharedBillingClientThatCannotConnect() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), RetrieveInapps.class);
        RetrieveInapps screen = Robolectric.buildActivity(RetrieveInapps.class, open).setup().get();
        SettingsTest.idle();
        assertFalse(screen.isFinishing());
        // test() subscribes to the app's shared billing client and waits up to ten seconds for it
        // to end in BillingConnectionException, since there is no store to connect to.
        StickmanApp.sInstance.getBillingClientLifecycle().onClientConnected.test()
                .awaitDone(10, TimeUnit.SECONDS).assertError(BillingConnectionException.class);
    }

    @Test
    public void localeChangeReloadsTheManifest() throws Exception {
        // Waiting for a reload to finish first means an update that was already pending is not
        // counted as the one the broadcast causes.
        Manifest.getInstance().requestReload().blockingGet();
        ReloadCounter subscriber = new ReloadCounter();
        AtomicInteger reloads = subscriber.reloads;
        EventBus.getDefault().register(subscriber);
        try {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            // The broadcast goes to the locale receiver, which should make the manifest reload and
            // post a ManifestUpdateEvent, counted by the subscriber.
            await(() -> reloads.get() > 0);
        } finally {
            // Unregistered in finally, so the default EventBus does not keep delivering to this
            // subscriber in later tests, even when the wait fails.
            EventBus.getDefault().unregister(subscriber);
        }
    }

    public static class ReloadCounter {
        /**
         * Atomic, because the event can be posted from a thread other than the one running the
         * test.
         */
        final AtomicInteger reloads = new AtomicInteger();

        @Subscribe
        public void on(ManifestUpdateEvent e) {
            reloads.incrementAndGet();
        }
    }

    private static int storedPurchases() {
        PurchaseDatabase db = new PurchaseDatabase(RuntimeEnvironment.getApplication());
        // try-with-resources closes the cursor before finally closes the database.
        try (Cursor c = db.queryAllPurchasedItems()) {
            return c.getCount();
        } finally {
            db.close();
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses nanoTime, the real elapsed time, because the Robolectric looper clock
        // does not move while the test sleeps.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(20);
            // The paused main looper runs nothing by itself, so each round drains whatever
            // background work posted to it.
            SettingsTest.idle();
        }
        // Asserted once more after the loop, so running past the deadline with the condition still
        // false fails the test.
        assertTrue(condition.getAsBoolean());
    }
}
