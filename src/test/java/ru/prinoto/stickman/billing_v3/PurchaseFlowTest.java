/*
 * Drives purchase flows under Robolectric while no store is reachable: a locked manifest item
 * handed to the item chooser starts the one-time paywall, whose billing error dialog closes it
 * unpaid, and a purchase row written straight into the purchases database later unlocks the item
 * once the manifest reloads. The static helpers for database writes, looper idling, polling and
 * dialogs are shared with other tests through static import. After every test both purchase tables
 * are emptied and the manifest reloaded, so item availability worked out from one test's rows
 * cannot carry into the next.
 */
package ru.prinoto.stickman.billing_v3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.example.subs3.IPurchases;
import com.example.subs3.billingv3.InappStatus;
import com.example.subs3.billingv3.Skus;
import com.example.subs3.billingv3.SubscriptionStatus;
import com.example.subs3.billingv3.core.BillingClientLifecycle;
import com.example.subs3.billingv3.disk.PurchasesDao;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.PrefUtils;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.billing_v3.onetime.PurchaseOneTimeActivity;
import ru.prinoto.stickman.features.editor.MainEditor;
import ru.prinoto.stickman.features.editor.widgets.itemchooser.ItemChooserFragment;
import ru.prinoto.stickman.features.landing.LandingActivity;
import ru.prinoto.stickman.units.manifest.Item;
import ru.prinoto.stickman.units.manifest.Manifest;

/**
 * Purchases from the program's start: the store is not reachable here, so everything is unpaid
 * until the test itself stores a purchase the way the program stores the store's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {

    /**
     * Full name of a manifest item that is locked while nothing is bought; the first test relies
     * on it starting locked.
     */
    private static final String LOCKED_ITEM = "christmas:snowball";

    @After
    public void forgetPurchases() {
        inDb(dao -> {
            dao.deleteAllInapps();
            dao.deleteAllSubs();
        });
        // Availability is recomputed only on reload; blockingGet waits for it so the next test
        // starts from the emptied tables.
        Manifest.getInstance().requestReload().blockingGet();
    }

    @Test
    public void lockedItemOpensThePaywallWhereBuyingEndsUnpaidUntilAPurchaseIsStored() throws Exception {
        // visible() attaches the window so the chooser fragment added later gets laid out.
        FragmentActivity editor = Robolectric.buildActivity(FragmentActivity.class).setup().visible().get();
        ItemChooserFragment chooser = showItemChooser(editor);

        Item locked = Manifest.getInstance().findItemByFullName(LOCKED_ITEM);
        assertFalse(locked.isAvailable());
        // A locked item does not go into the scene: the chooser starts the paywall instead, and
        // getNextStartedActivity takes that recorded intent off the queue.
        chooser.mPresenter.addItem(locked);
        Intent paywall = shadowOf(editor).getNextStartedActivity();
        assertEquals(PurchaseOneTimeActivity.class.getName(), paywall.getComponent().getClassName());

        // Built from the very intent the chooser sent, so the paywall sees the extras the chooser
        // put in it.
        PurchaseOneTimeActivity screen = Robolectric.buildActivity(PurchaseOneTimeActivity.class, paywall).setup().get();
        // The error dialog shows only after the billing connection has failed, so it is polled for
        // rather than looked up once.
        Dialog error = waitForDialog();
        assertEquals(screen.getString(R.string.billing_not_supported_message3),
                ((MaterialDialog) error).getContentView().getText().toString());
        ((MaterialDialog) error).getActionButton(DialogAction.POSITIVE).performClick();
        // Runs the work the click posted, so finish has been called before isFinishing is checked.
        idle();
        assertTrue(screen.isFinishing());
        assertFalse(StickmanApp.sInstance.getPurchases().isEntitledToBlocking(IPurchases.AVAILABLE_PERKS.ALL));

        // The reload right after is what turns the stored row into item availability.
        storePurchase("all");
        Manifest.getInstance().requestReload().blockingGet();
        Item unlocked = Manifest.getInstance().findItemByFullName(LOCKED_ITEM);
        assertTrue(unlocked.isAvailable());
        chooser.mPresenter.addItem(unlocked);
        idle();
        // Null proves no second paywall started, as the first intent was already taken off the
        // queue when it was read.
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertTrue(SceneManager.getInstance().getCurrentScene().isItemUsed(LOCKED_ITEM));
    }

    @Test
    public void entitlementsFollowWhichProductIsStored() {
        IPurchases purchases = StickmanApp.sInstance.getPurchases();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A one-element array so the lambda can record that it ran.
        boolean[] ran = new boolean[1];

        // With no entitlement the action is held back and the paywall is started from the
        // application context, which is why the application's shadow is checked and not the
        // host's.
        purchases.runOrPurchase(IPurchases.AVAILABLE_PERKS.ALL, () -> ran[0] = true);
        // peek leaves the intent queued, so the assertion below can still take it.
        waitUntil(() -> shadowOf(StickmanApp.sInstance).peekNextStartedActivity() != null);
        assertFalse(ran[0]);
        assertEquals(PurchaseOneTimeActivity.class.getName(),
                shadowOf(StickmanApp.sInstance).getNextStartedActivity().getComponent().getClassName());

        // A subscription row grants NO_ADS alone, which the next two checks pin down.
        storePurchase("noads_sub");
        assertTrue(purchases.isEntitledToBlocking(IPurchases.AVAILABLE_PERKS.NO_ADS));
        assertFalse("the ads subscription unlocks no content",
                purchases.isEntitledToBlocking(IPurchases.AVAILABLE_PERKS.ALL));

        storePurchase("all_discounted");
        assertTrue(purchases.isEntitledToBlocking(IPurchases.AVAILABLE_PERKS.ALL));
        // LiveData delivers values only to active observers, so the empty observer bound to the
        // host keeps it active while the test polls for TRUE.
        LiveData<Boolean> all = purchases.isEntitledToLive(IPurchases.AVAILABLE_PERKS.ALL);
        all.observe(host, b -> { });
        waitUntil(() -> Boolean.TRUE.equals(all.getValue()));

        // Now entitled, runOrPurchase runs the action and no paywall intent is queued.
        purchases.runOrPurchase(IPurchases.AVAILABLE_PERKS.ALL, () -> ran[0] = true);
        waitUntil(() -> ran[0]);
        assertNull(shadowOf(StickmanApp.sInstance).getNextStartedActivity());
    }

    /**
     * The editor's item chooser over the new scene the Make tab opens, once the packs the program
     * loads at its start are in. The chooser is hosted on its own, as the editor screen that
     * holds it does not run yet.
     */
    public static ItemChooserFragment showItemChooser(FragmentActivity host) {
        // Written before LandingActivity is built, so the flag is set when it starts.
        PrefUtils.writeBoolean("intro_tutorial_seen", true);
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().visible().get();
        idle();
        // The click only records the start of MainEditor; that screen is checked, not run.
        landing.findViewById(R.id.landing4_cartoon).performClick();
        assertEquals(MainEditor.class.getName(),
                shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
        // Waits for the manifest's loading tasks so item lookups find the packs.
        Manifest.getInstance().onAllTasksCompleted().blockingAwait();
        ItemChooserFragment chooser = new ItemChooserFragment();
        // commitNow runs the transaction at once instead of posting it, so the fragment is added
        // when this returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, chooser).commitNow();
        idle();
        return chooser;
    }

    /** Stores a purchase row as the program does when the store reports one. */
    public static void storePurchase(String sku) {
        // Skus.isSub decides the table: subscriptions through insertSubscriptions, anything else
        // through insertInapps; every row gets the same token.
        if (Skus.isSub(sku)) {
            SubscriptionStatus sub = new SubscriptionStatus();
            sub.sku = sku;
            sub.purchaseToken = "test-token";
            inDb(dao -> dao.insertSubscriptions(Collections.singletonList(sub)));
        } else {
            InappStatus inapp = new InappStatus();
            inapp.sku = sku;
            inapp.purchaseToken = "test-token";
            inDb(dao -> dao.insertInapps(Collections.singletonList(inapp)));
        }
    }

    public interface DaoWork {
        void run(PurchasesDao dao);
    }

    public static void inDb(DaoWork work) {
        PurchasesDao dao = BillingClientLifecycle.getInstance().dataSource.appDatabase.purchasesDao();
        // The work runs on the io scheduler, off the test thread, and blockingAwait waits for it
        // and rethrows its failure.
        Completable.fromAction(() -> work.run(dao)).subscribeOn(Schedulers.io()).blockingAwait();
    }

    public static void touch(View v) {
        // A lone ACTION_DOWN at (1, 1) with no matching UP, so only handlers that act on the press
        // fire.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
    }

    /**
     * Polls every 20 ms, running main looper tasks each round, and fails with "timed out" once 5
     * seconds pass; an interrupt turns into an AssertionError.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Polls like waitUntil but returns the latest dialog only once it is showing; fail throws, so
     * the final return is never reached.
     */
    public static Dialog waitForDialog() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) {
                return d;
            }
            Thread.sleep(20);
        }
        fail("no dialog shown");
        return null;
    }

    public static void idle() {
        // Runs the tasks waiting on the main looper, so work posted by clicks and callbacks is
        // done before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
