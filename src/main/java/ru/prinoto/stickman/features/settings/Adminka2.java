/*
 * Runs a debug screen for the purchase state. Its buttons insert or delete local records for the
 * SKUs "all", "noads_sub" and "annual_1" in the billing client's LocalDataSource, choosing the
 * in-app or subscription table through Skus.isInApp. Two switches mirror live entitlement for ALL
 * and NO_ADS, the text view shows every stored SKU string, the print button logs fetched
 * purchases, and the checkbox toggles Monetization's debug subscription flag. Two PurchasesImpl
 * objects are in play: the field, built from the BillingClientLifecycle singleton, serves
 * printAll, while onCreate observes the instance taken from the application.
 */
package ru.prinoto.stickman.features.settings;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.example.subs3.IPurchases;
import com.example.subs3.PurchasesImpl;
import com.example.subs3.billingv3.Skus;
import com.example.subs3.billingv3.core.BillingClientLifecycle;
import com.example.subs3.billingv3.disk.LocalDataSource;
import com.lansatro.animation2.R;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.utils.Monetization;

public class Adminka2 extends FragmentActivity {

    private static final String TAG = "adminka";

    @BindView(R.id.adminka_add_all)
    Button addAll;
    @BindView(R.id.adminka_del_all)
    Button delAll;
    @BindView(R.id.adminka_add_ads)
    Button addAds;
    @BindView(R.id.adminka_del_ads)
    Button delAds;
    @BindView(R.id.adminka_add_megasub)
    Button addMegasub;
    @BindView(R.id.adminka_del_megasub)
    Button delMegasub;
    @BindView(R.id.adminka_print)
    Button print;
    @BindView(R.id.adminka_text)
    TextView text;

    @BindView(R.id.demo_switch_all)
    Switch demoswitchAll;
    @BindView(R.id.demo_switch_ads)
    Switch demoswitchAds;
    @BindView(R.id.adminka_subs)
    CheckBox subs;

    /**
     * Only printAll reads this field. onCreate shadows it with the application's instance, and
     * printAll's result lambda reuses the name for its list.
     */
    private IPurchases purchases = new PurchasesImpl(BillingClientLifecycle.getInstance());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adminka2);
        ButterKnife.bind(this);

        addAll.setOnClickListener(v -> {
            add("all");
        });
        delAll.setOnClickListener(v -> {
            del("all");
        });
        addAds.setOnClickListener(v -> {
            add("noads_sub");
        });
        delAds.setOnClickListener(v -> {
            del("noads_sub");
        });
        addMegasub.setOnClickListener(v -> {
            add("annual_1");
        });
        delMegasub.setOnClickListener(v -> {
            del("annual_1");
        });
        print.setOnClickListener(v -> {
            printAll();
        });

        // Each emission appends ": all" to the button label without reading the emitted value b,
        // so several emissions repeat the suffix.
        BillingClientLifecycle.getInstance().dataSource.anySku("all")
                .subscribeOn(AndroidSchedulers.mainThread()).subscribe(b -> {
                    addAll.setText(addAll.getText() + ": all");
        });

        // The cast throws ClassCastException if the application returns a different IPurchases
        // implementation.
        PurchasesImpl purchases = (PurchasesImpl) StickmanApp.sInstance.getPurchases();

        // Observing with this activity as lifecycle owner stops the switch updates once the
        // activity is destroyed.
        purchases.isEntitledToLive(IPurchases.AVAILABLE_PERKS.ALL).observe(this, b -> {
            demoswitchAll.setChecked(b);
        });
        purchases.isEntitledToLive(IPurchases.AVAILABLE_PERKS.NO_ADS).observe(this, b -> {
            demoswitchAds.setChecked(b);
        });

        purchases.allStringSkus().observe(this, s -> {
            text.setText(s);
        });

        subs.setChecked(Monetization.isSubs());
        subs.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Monetization.debugSwitchSub(isChecked);
        });
    }

    /**
     * "all" and the other names go to the in-app or subscription insert depending on Skus.isInApp.
     */
    private void add(String sku) {
        LocalDataSource dataSource = BillingClientLifecycle.getInstance().dataSource;
        if (Skus.isInApp(sku)) {
            dataSource.insertInapp(sku).subscribe();
        } else {
            dataSource.insertSub(sku).subscribe();
        }
    }

    /**
     * Uses the same in-app or subscription split as add, so a SKU is removed from the table it was
     * inserted into.
     */
    private void del(String sku) {
        LocalDataSource dataSource = BillingClientLifecycle.getInstance().dataSource;
        if (Skus.isInApp(sku)) {
            dataSource.deleteInapp(sku);
        } else {
            dataSource.deleteSub(sku);
        }
    }

    /**
     * Results are delivered on the main thread. The header is logged at debug level and each
     * purchase string at error level, and a failure logs the throwable.
     */
    private void printAll() {
        purchases.fetchPurchases()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(purchases -> {
                    Log.d(TAG, "Persisted stuff: ");
                    for (String p : purchases) {
                        Log.e(TAG, "!!!: " + p);
                    }
                }, throwable -> {
                    Log.e(TAG, "Error requesting purchases", throwable);
                });
    }
}
