/*
 * Manual test screen for billing. Buttons buy the in-app product all or the subscription
 * noads_sub, consume the stored in-app purchase, and delete stored in-app items or subscriptions.
 * The activity registers the application's BillingClientLifecycle on its own lifecycle and
 * launches the billing flow when BillingViewModel posts a buy event. It labels the buy buttons
 * with prices from the loaded details and watches the local purchases database to show whether all
 * is owned and when noads_sub expires.
 */
package com.example.subs3.ui;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.android.billingclient.api.SkuDetails;
import com.example.subs3.SubApp;
import com.example.subs3.billingv3.InappStatus;
import com.example.subs3.billingv3.SubscriptionStatus;
import com.example.subs3.billingv3.core.BillingClientLifecycle;
import com.example.subs3.billingv3.disk.PurchasesDao;
import com.example.subs3.databinding.QueryBinding;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class QueryPurchasesTest extends FragmentActivity {

    private static final String TAG = "QueryPurchasesTest";
    QueryBinding binding;
    private BillingClientLifecycle billingClientLifecycle;
    private BillingViewModel billingViewModel;

    private void buyInapp(){

        billingViewModel.buy("all");
    }
    private void buySub(){
        billingViewModel.buy("noads_sub");
    }
    /**
     * getInapp returns its row directly rather than as LiveData, so the lookup and the consume
     * call run on a new thread. A missing row is logged and nothing is consumed.
     */
    private void consumeInapp(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                InappStatus kek = ((SubApp) getApplication()).getLocalDataSource().appDatabase.purchasesDao().getInapp("all");
                if (kek == null) {
                    Log.e(TAG, "consumeInapp: null" );
                    return;
                }
                Log.e(TAG, "consumeInapp:  " + kek.purchaseToken );
                // The purchase token stored with the local row identifies what to consume.
                billingClientLifecycle.consume(kek.purchaseToken);
            }
        }).start();
    }

    private void deleteInapps(){
        ((SubApp) getApplication()).getLocalDataSource().deleteInapps();
    }
    private void deleteSubs(){
        ((SubApp) getApplication()).getLocalDataSource().deleteSubs();
    }
    private void getDetails(){
        billingClientLifecycle.querySkuDetails();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*
         * DataSource
         */
        billingClientLifecycle = ((SubApp) getApplication()).getBillingClientLifecycle();
        // The billing lifecycle then receives this activity's lifecycle events.
        getLifecycle().addObserver(billingClientLifecycle);


        // BillingViewModel is an AndroidViewModel, so the default factory builds it with the
        // Application, whose cast to SubApp must hold.
        billingViewModel = ViewModelProviders.of(this).get(BillingViewModel.class);
        binding = QueryBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Launching the flow needs an Activity, so the view model posts the params and this
        // observer launches them with this activity; null values are skipped.
        billingViewModel.buyEvent.observe(this, params -> {
            if (params != null) {
                billingClientLifecycle.launchBillingFlow(this, params);
            }
        });
        // Update the UI with SKU data, if applicable.
        billingViewModel.subsDetails.observe(this, new Observer<Map<String, SkuDetails>>() {
            @Override
            public void onChanged(Map<String, SkuDetails> skuDetails) {
                if (skuDetails == null) {
                    return;
                }

                // Only the noads_sub entry is used; its formatted price becomes the buy button
                // label.
                if (skuDetails.containsKey("noads_sub")) {
                    SkuDetails noadsSkuDetails = skuDetails.get("noads_sub");
                    binding.buySub.setText(noadsSkuDetails.getPrice());

                }
            }
        });
        // Update the UI with SKU data, if applicable.
        billingViewModel.inappsDetails.observe(this, new Observer<Map<String, SkuDetails>>() {
            @Override
            public void onChanged(Map<String, SkuDetails> skuDetails) {
                if (skuDetails == null) {
                    return;
                }

                // Same for the in-app id all, whose price labels the in-app buy button.
                if (skuDetails.containsKey("all")) {
                    SkuDetails noadsSkuDetails = skuDetails.get("all");
                    binding.buyInapp.setText(noadsSkuDetails.getPrice());

                }
            }
        });
        PurchasesDao dao = ((SubApp) getApplication()).getLocalDataSource().appDatabase.purchasesDao();

        dao.getInappLive("all").observe(this, new Observer<InappStatus>() {
            @Override
            public void onChanged(InappStatus s) {

                // Any stored row for all counts as owned. The label shows green YESS, otherwise
                // red NOO, with colors given as opaque ARGB.
                boolean status = s != null;
                binding.inappState.setText(status ? "YESS" : "NOO");
                binding.inappState.setTextColor(status ? 0xff00ff00 : 0xffff0000);

            }
        });

        dao.getSubLive("noads_sub").observe(this, new Observer<SubscriptionStatus>() {
            @Override
            public void onChanged(SubscriptionStatus s) {
                String text;
                if (s != null) {
                    // The expiry is formatted in the device locale and time zone as
                    // year.month.day, era, "at", then time and zone name.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd G 'at' HH:mm:ss z", Locale.getDefault());
                    text = sdf.format(new Date(s.activeUntilMillisec));
                } else {
                    text = "No subs";
                }
                binding.subState.setText(text);

            }
        });

        binding.buyInapp.setOnClickListener(view -> buyInapp());
        binding.buySub.setOnClickListener(view -> buySub());
        binding.consumeInapp.setOnClickListener(view -> consumeInapp());
        binding.deleteInapps.setOnClickListener(view -> deleteInapps());
        binding.deleteSubs.setOnClickListener(view -> deleteSubs());
    }

}
