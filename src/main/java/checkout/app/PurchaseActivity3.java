/*
 * Screen that sells the unlock-all in-app product through the Checkout billing library. onCreate
 * wires the buttons, starts the ActivityCheckout and requests inventory. InventoryCallback then
 * shows the SKU price, or closes the screen when billing is unsupported or the SKU is missing.
 * When a purchased "all" or "all_discounted" item is found, the app is unlocked, the purchase is
 * reported, and the screen closes. Purchase and consume requests both end in an inventory reload,
 * so mMainSku and mPurchase are re-read from the latest billing state.
 */
package checkout.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Revenue;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.ScrProps;

import java.util.Arrays;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.Sku;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.utils.DbUtils;
import ru.prinoto.stickman.utils.DialogUtils;

public class PurchaseActivity3 extends BaseActivity {

    private static final String TAG = "PurchaseActivity3";

    public static final String EXTRA_CONSUME_BTN = "extra_consume";
    private static final String EXTRA_DISCOUNT = "discount";

    private boolean mDiscount = false;

    private ActivityCheckout mCheckout;

    private Sku mMainSku;
    private Purchase mPurchase;
    /**
     * Starts as the empty "inapp" product so the field is non-null before the first inventory load
     * replaces it.
     */
    private Inventory.Product mProduct = Inventory.Products.empty().get("inapp");

    private Button mDebugConsume;
    private Button mBuy;

    /**
     * The consume request waits until the checkout is ready. On success or failure, the listener
     * reloads inventory, which re-reads mPurchase and the button states.
     */
    private void consume(final Purchase purchase) {
        mCheckout.whenReady(new Checkout.EmptyListener() {
            @Override
            public void onReady(@Nonnull final BillingRequests requests) {
                requests.consume(purchase.token, makeRequestListener());
            }
        });
    }

    /**
     * Returns true only when this call performed the unlock, so callers can act once per unlock. A
     * later call returns false. The manifest reload is requested so that unlocked content is
     * picked up.
     */
    public static boolean doUnlock(final Activity activity) {
        if (!DbUtils.isUnlockedAll()) {
            Log.e(TAG, "unlocking the app ");
            DbUtils.unlock(activity, "all");
            Manifest.getInstance().requestReload();
            return true;
        } else {
            Log.e(TAG, "app is unlocked already ");
            return false;
        }
    }

    /**
     * One listener shape serves both purchase and consume requests. Errors and successes are
     * handled alike, by reloading inventory so the screen follows the billing service.
     */
    private <T> RequestListener<T> makeRequestListener() {
        return new RequestListener<T>() {
            @Override
            public void onError(int code, @Nonnull Exception e) {
                reloadInventory();
            }

            @Override
            public void onSuccess(@Nonnull T result) {
                reloadInventory();
            }
        };
    }

    private void purchase(Sku sku) {
        Analytics.event("moni5", "buy", "clicked");
        final RequestListener<Purchase> requestListener = makeRequestListener();
        try {
            mCheckout.getPurchaseFlow();
        } catch (Exception e) {
            mCheckout.startPurchaseFlow(sku, null, requestListener);
        }
    }

    /**
     * The results arrive asynchronously in InventoryCallback, which replaces mProduct and the
     * derived fields.
     */
    private void reloadInventory() {
        final Inventory.Request request = Inventory.Request.create();
        // load purchase info
        request.loadAllPurchases();
        // load SKU details
        request.loadSkus("inapp", Arrays.asList("all", "all_discounted"));
        mCheckout.loadInventory(request, new InventoryCallback());
    }

    /**
     * Logs the revenue with a fixed price of 1.00 and quantity 1, attaching the purchase data and
     * signature as the receipt.
     */
    private void reportPurchase(Purchase purchase) {

        Amplitude.getInstance().logEvent("purchase_purchased");

        Revenue revenue = new Revenue()
                .setProductId(purchase.sku)
                .setQuantity(1);
        revenue.setPrice(1.00);
        revenue.setReceipt(purchase.data, purchase.signature);
        Amplitude.getInstance().logRevenueV2(revenue);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding to the checkout lets it complete a purchase flow whose result returns to this
        // activity.
        mCheckout.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrProps.initialize(this);

        mDiscount = getIntent().getBooleanExtra(EXTRA_DISCOUNT, false);

        setContentView(R.layout.purchase_screen_simple);

        TextView v = findViewById(R.id.purchase_what_you_get_list);
        v.setText(Html.fromHtml(String.format(getString(R.string.purchase_what_you_get_list), Manifest.getInstance().countItems())));
        v.setTypeface(Fonts.getTypeface(1));
        v.setTextColor(0xFFffffff);

        TextView caption = findViewById(R.id.do_purchase);
        caption.setTypeface(Fonts.getTypeface(2));

        mDebugConsume = (Button) findViewById(R.id.purch_consume);
        mDebugConsume.setOnClickListener(v12 -> {
            if (mPurchase != null) {
                consume(mPurchase);
            }
        });

        mBuy = (Button) findViewById(R.id.purch_buy);
        mBuy.setOnClickListener(v13 -> {
            if (mMainSku != null) {
                purchase(mMainSku);
            }
        });

        // The checkout must be started before reloadInventory, which loads through it. onDestroy
        // stops it again.
        mCheckout = Checkout.forActivity(this, StickmanApp.sInstance.getBilling());
        mCheckout.start();

        reloadInventory();
    }

    @Override
    protected void onDestroy() {
        mCheckout.stop();
        super.onDestroy();
    }

    private class InventoryCallback implements Inventory.Callback {
        @Override
        public void onLoaded(@Nonnull Inventory.Products products) {
            mProduct = products.get("inapp");
            if (!mProduct.supported) {
                // billing is not supported, user can't purchase anything
                DialogUtils.showGeneralErrorDialog(PurchaseActivity3.this, getString(R.string.billing_not_supported_message3),
                        null, () -> PurchaseActivity3.this.finish(), false);
                return;
            }

            // Only the "all" SKU is offered for purchase. Without its details, the screen shows a
            // connection message and closes.
            mMainSku = mProduct.getSku("all");
            if (mMainSku == null) {
                Toast.makeText(PurchaseActivity3.this, R.string.no_conn_gplay, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // The store's localized price string fills the placeholder in the buy label.
            String buyText = String.format(Locale.getDefault(), getString(R.string.do_purchase), mMainSku.price);
            mBuy.setText(buyText);

            /**
             * Check if there is a purchased item that is not yet consumed
             */
            mPurchase = mProduct.getPurchaseInState("all", Purchase.State.PURCHASED);
            if (mPurchase == null) {
                // The lookup falls back to the discounted SKU, so owning either product counts as
                // bought.
                mPurchase = mProduct.getPurchaseInState("all_discounted", Purchase.State.PURCHASED);
            }

            if (mPurchase != null) {
                // Reporting depends on doUnlock returning true, so a purchase found again on a
                // later load, after the app is already unlocked, is not reported twice.
                if (doUnlock(PurchaseActivity3.this)) {
                    reportPurchase(mPurchase);
                }

                mDebugConsume.setVisibility(View.VISIBLE);
                mBuy.setEnabled(false);
                Log.d(TAG, mPurchase.sku + " purchased");
                finish(); // already bought
            } else {
                // With nothing purchased, the consume button is hidden and buying is re-enabled.
                mDebugConsume.setVisibility(View.GONE);
                mBuy.setEnabled(true);
                Log.d(TAG, "No purchases");
                Amplitude.getInstance().logEvent("purchase_onReady");
            }
        }
    }
}
