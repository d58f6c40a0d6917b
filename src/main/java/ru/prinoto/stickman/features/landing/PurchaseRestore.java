/*
 * Restores unlocks from billing purchases. initBilling starts an activity-bound checkout and
 * requests all purchases, and InventoryCallback maps what is owned to local unlocks. A full
 * purchase ("all" or "all_discounted") unlocks "all" and reloads the manifest, and if the
 * "noads_sub" subscription is also owned it posts SubscriptionWarningEvent. Otherwise "micro" or
 * the subscription unlocks "micro". stop ends the checkout that initBilling started.
 */
package ru.prinoto.stickman.features.landing;

import android.app.Activity;
import android.util.Log;

import javax.annotation.Nonnull;

import org.greenrobot.eventbus.EventBus;
import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.utils.DbUtils;

class PurchaseRestore {


    private ActivityCheckout mCheckout;
    private static final String TAG = "purRestore";

    void initBilling(Activity activity) {
        mCheckout = Checkout.forActivity(activity, StickmanApp.get(activity).getBilling());

        mCheckout.start();

        Inventory.Request request = Inventory.Request.create();
        // load purchase information
        request.loadAllPurchases();
        mCheckout.loadInventory(request, new InventoryCallback());
    }

    private static class InventoryCallback implements Inventory.Callback {

        @Override
        public void onLoaded(@Nonnull Inventory.Products products) {
            final Inventory.Product product = products.get("inapp");
            final Inventory.Product product2 = products.get("subs");

            // Both product types must be supported; if either is not, nothing is restored.
            if (!product.supported || !product2.supported) {
                 Log.d(TAG, "cannot connect to GP");
            } else {
                // A null result means that sku is not in the purchased state.
                Purchase all = product.getPurchaseInState("all", Purchase.State.PURCHASED);
                Purchase allWd = product.getPurchaseInState("all_discounted", Purchase.State.PURCHASED);
                Purchase hm = product.getPurchaseInState("micro", Purchase.State.PURCHASED);
                Purchase noAds = product2.getPurchaseInState("noads_sub", Purchase.State.PURCHASED);

                if (all != null || allWd != null) {
                    // The unlock is skipped if already applied, but the manifest reload runs on
                    // every restore.
                    if (!DbUtils.isUnlockedAll()) {
                        DbUtils.unlock(StickmanApp.sInstance, "all");
                    }

                    Manifest.getInstance().requestReload();

                    // если платит одновременно и за all и за noAds, то это не ок
                    if (noAds != null) {
                        EventBus.getDefault().post(new SubscriptionWarningEvent());
                    }

                } else if (hm != null || noAds != null) {
                    DbUtils.unlock(StickmanApp.sInstance, "micro");
                    Log.d(TAG, "restore NO_ADS");
                }
            }
        }
    }
    /**
     * Does nothing if initBilling never ran.
     */
    public void stop() {
        if (mCheckout != null) {
            mCheckout.stop();
        }
    }

    public static class SubscriptionWarningEvent {}
}
