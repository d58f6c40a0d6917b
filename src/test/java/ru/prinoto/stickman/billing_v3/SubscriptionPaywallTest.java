/*
 * Checks the subscription paywall and the export warning that leads to it, with no store
 * reachable, using PurchaseFlowTest's helpers for database writes, looper idling and dialog
 * polling. The paywall test shows that buying and restoring both end in the no-connection toast
 * and the billing error dialog. The export test steps Monetization.showPaidExportWarningMaybe
 * through one-time mode, subscription mode with a stored subscription, and subscription mode with
 * none, where only the last warns. Purchase rows are deleted after each test.
 */
package ru.prinoto.stickman.billing_v3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.prinoto.stickman.billing_v3.PurchaseFlowTest.*;

import android.app.Dialog;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.example.subs3.IPurchases;
import com.example.subs3.billingv3.disk.PurchasesDao;
import com.lansatro.animation2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.billing_v3.subs.PurchaseSubsActivity;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.utils.IntentConnections;
import ru.prinoto.stickman.utils.Monetization;

/**
 * The subscription paywall and the export limit that leads to it. Both screens log analytics
 * events, so they run only with Amplitude's own libraries (OkHttp, analytics-connector) on the
 * class path.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionPaywallTest {

    @After
    public void forgetPurchases() {
        inDb(dao -> {
            dao.deleteAllInapps();
            dao.deleteAllSubs();
        });
    }

    @Test
    public void subscriptionPaywallNeitherSellsNorRestoresWithoutTheStore() throws Exception {
        Intent paywall = IntentConnections.purchaseNew(StickmanApp.sInstance);
        PurchaseSubsActivity screen = Robolectric.buildActivity(PurchaseSubsActivity.class, paywall).setup().visible().get();

        // The yearly option is pressed with a raw touch down through the touch helper, not with
        // performClick.
        touch(screen.findViewById(R.id.paywall2_y_cont));
        assertEquals(screen.getString(R.string.no_conn_gplay), ShadowToast.getTextOfLatestToast());
        // Cleared so the restore check below sees only its own toast.
        ShadowToast.reset();

        screen.findViewById(R.id.paywall2_restore).performClick();
        // Restore answers later, so the loop polls up to 5 seconds for a toast before checking it.
        long end = System.currentTimeMillis() + 5000;
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(screen.getString(R.string.no_conn_gplay), ShadowToast.getTextOfLatestToast());
        // After the failed restore the button is enabled again, so it can be tried once more.
        assertTrue(screen.findViewById(R.id.paywall2_restore).isEnabled());

        Dialog error = waitForDialog();
        assertEquals(screen.getString(R.string.billing_not_supported_message3),
                ((MaterialDialog) error).getContentView().getText().toString());
        // Nothing bought, so the paywall leaves NO_ADS off.
        assertFalse(StickmanApp.sInstance.getPurchases().isEntitledToBlocking(IPurchases.AVAILABLE_PERKS.NO_ADS));
    }

    @Test
    public void longSceneExportWarnsOnlyOnSubscriptionsAndOnlyWhileUnpaid() {
        FragmentActivity editor = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SceneManager.getInstance().mSceneLoader.loadEmptyScene();
        Scene scene = SceneManager.getInstance().getCurrentScene();
        // Frames are added until the scene holds three chunks, the length this test warns about.
        while (scene.mChunks.size() < 3) {
            scene.addFrame();
        }

        Monetization.showPaidExportWarningMaybe(scene, editor);
        idle();
        // With subscription mode off no dialog is shown at all.
        assertNull("one-time purchases put no limit on export", ShadowDialog.getLatestDialog());

        // Subscription mode turns on here and stays on for the rest of the test.
        Monetization.debugSwitchSub(true);
        storePurchase("annual_1");
        Monetization.showPaidExportWarningMaybe(scene, editor);
        idle();
        assertNull("a subscriber exports freely", ShadowDialog.getLatestDialog());

        // Only the subscription row goes, so the scene is now unpaid while subscription mode stays
        // on.
        inDb(PurchasesDao::deleteAllSubs);
        Monetization.showPaidExportWarningMaybe(scene, editor);
        idle();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        // The warning's button opens the subscription paywall from the editor activity.
        warning.findViewById(R.id.paid_export_see).performClick();
        assertEquals(PurchaseSubsActivity.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }
}
