/*
 * Screen for buying the one-time "all" product and the "noads_sub" subscription. onCreate binds
 * views, gets PurchasesViewModel, fills the description text and wires the buy buttons to the view
 * model. It also observes purchase and error events, then queries product details and calls
 * setupButtons to observe prices and billing-flow requests. A button press becomes
 * BillingFlowParams on buyEvent, which this activity hands to BillingClientLifecycle to launch the
 * store flow. A completed purchase reloads the manifest and closes the screen.
 */
package ru.prinoto.stickman.billing_v3.onetime;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.billingclient.api.SkuDetails;
import com.example.subs3.billingv3.core.BillingClientLifecycle;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.analytics2.Analytics2;

import java.util.Locale;

import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.utils.DialogUtils;

public class PurchaseOneTimeActivity extends BaseActivity {

    private static final String TAG = "PurchaseSubsActivity";
    /**
     * Sku used by consumeAll to consume the one-time purchase through the view model.
     */
    private final String CURRENT_SKU = "all";

    private PurchasesViewModel billingViewModel;

    @BindView(R.id.purchase_all)
    public Button mBuyAll;

    @BindView(R.id.purchase_no_ads_sub)
    public Button mBuyNoAdsSub;

    @BindView(R.id.purch_consume)
    public Button mDebugConsume;

    private void consumeAll(View view) {
        billingViewModel.consume(CURRENT_SKU);
    }

    private void setupButtons() {
        // A null value is ignored. Otherwise the params prepared by PurchasesViewModel.buy start
        // the purchase flow, with this activity as host.
        billingViewModel.buyEvent.observe(this, it -> {
            if (it != null) {
                BillingClientLifecycle.getInstance().launchBillingFlow(this, it);
            }
        });

        // Each caption keeps its layout text until details for that sku arrive. The price string
        // from SkuDetails.getPrice fills the resource's format placeholder.
        billingViewModel.subsDetails.observe(this, map -> {
            if (map == null || !map.containsKey("noads_sub")) {
                return;
            }
            SkuDetails details = map.get("noads_sub");
            String caption = String.format(Locale.getDefault(), getString(R.string.do_purchase_noads), details.getPrice());
            mBuyNoAdsSub.setText(caption);
        });

        billingViewModel.inappsDetails.observe(this, map -> {
            if (map == null || !map.containsKey("all")) {
                return;
            }
            SkuDetails inappSku = map.get("all");
            String caption = String.format(Locale.getDefault(), getString(R.string.do_purchase_all), inappSku.getPrice());
            mBuyAll.setText(caption);
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrProps.initialize(this);
        setContentView(R.layout.purchase_screen_v3);

        ButterKnife.bind(this);

        billingViewModel = ViewModelProviders.of(this).get(PurchasesViewModel.class);

        final TextView whatYouGet = findViewById(R.id.purchase_what_you_get_list);
        // The manifest's item count fills the format placeholder, and the result is parsed as
        // HTML.
        whatYouGet.setText(Html.fromHtml(String.format(getString(R.string.purchase_what_you_get_list),
                Manifest.getInstance().countItems())));
        whatYouGet.setTypeface(Fonts.getTypeface(1));
        whatYouGet.setTextColor(Color.WHITE);

        TextView doPurchase = findViewById(R.id.do_purchase);
        doPurchase.setTypeface(Fonts.getTypeface(2));

        mDebugConsume.setVisibility(View.GONE);

        mBuyAll.setOnClickListener(v -> {
            billingViewModel.buy("all");
            Analytics2.event("on_buy_all_clicked");
        });
        mBuyNoAdsSub.setOnClickListener(v -> {
            billingViewModel.buy("noads_sub");
            Analytics2.event("on_buy_noads_clicked");
        });

        // Each update runs the same steps: toast, manifest reload, then finishing the screen.
        billingViewModel.purchaseUpdateEvent.observe(this, it -> {
            Analytics2.event("purchased_something");
            UIUtils.niceToast(getString(R.string.success), UIUtils.TOAST_KIND.SUCCESS);
            Manifest.getInstance().requestReload();
            finish();
        });

        // Closing the error dialog finishes the activity.
        billingViewModel.errorEvent.observe(this, it -> {
            if (it != null) {
                DialogUtils.showGeneralErrorDialog(this, getString(R.string.billing_not_supported_message3),
                        null, this::finish, false);
            }
        });

        // LiveData hands its current value to an observer when it starts observing. Because of
        // that, details that arrive before setupButtons attaches its observers still update the
        // captions.
        billingViewModel.querySkuDetails();

        setupButtons();
    }
}
