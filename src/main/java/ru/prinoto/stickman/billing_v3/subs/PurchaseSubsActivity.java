/*
 * Shows the subscription paywall and turns taps into billing requests. onCreate wires the three
 * tiles to buy, which asks PurchasesViewModel. The screen reacts only through the view model's
 * LiveData: buyEvent starts the billing flow, the details maps fill in prices, a purchase update
 * closes the screen and an error shows a dialog. querySkuDetails is called only after all
 * observers are attached. Restore asks the app's purchases object directly. The background video
 * runs between onResume and onPause, and pending restore work is dropped in onDestroy.
 */
package ru.prinoto.stickman.billing_v3.subs;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import com.android.billingclient.api.SkuDetails;
import com.example.subs3.billingv3.core.BillingClientLifecycle;
import com.lansatro.animation2.BuildConfig;
import com.lansatro.animation2.R;
import com.lansatro.animation2.databinding.Paywall2Binding;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.analytics2.Analytics2;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.utils.DialogUtils;
import ru.prinoto.stickman.utils.IntentConnections;

/**
 * Subscription paywall: a short subscription ("noads_sub"), a yearly one ("annual_1") and the
 * lifetime in-app ("all"). Prices come from the store; a tile whose details have not arrived
 * cannot be bought.
 */
public class PurchaseSubsActivity extends BaseActivity {

    private static final String TAG = "PurchaseSubsActivity";

    static final String SKU_SHORT = "noads_sub";
    static final String SKU_YEAR = "annual_1";
    static final String SKU_LIFETIME = "all";

    private Paywall2Binding binding;
    private PurchasesViewModel billingViewModel;
    private final CompositeDisposable disposables = new CompositeDisposable();

    private void buy(String sku) {
        Analytics2.event("paywall2_buy_" + sku);
        // When the view model cannot start a purchase it returns false, and the user sees the
        // no-connection toast instead.
        if (!billingViewModel.buy(sku)) {
            UIUtils.niceToast(R.string.no_conn_gplay, UIUtils.TOAST_KIND.ERROR);
        }
    }

    /**
     * Weeks, months or years in an ISO 8601 subscription period per year, e.g. P1W gives 52 and
     * P3M gives 4; 0 when the period is unknown.
     */
    static double periodsPerYear(String period) {
        // The period needs a leading 'P' and at least a count and a unit, as in "P1W". A combined
        // form such as "P1Y2M" fails the number parse below and gives 0.
        if (period == null || period.length() < 3 || period.charAt(0) != 'P') {
            return 0;
        }
        int count;
        try {
            count = Integer.parseInt(period.substring(1, period.length() - 1));
        } catch (NumberFormatException e) {
            return 0;
        }
        // Rejects "P0M" and the like, which would divide by zero below.
        if (count <= 0) {
            return 0;
        }
        switch (period.charAt(period.length() - 1)) {
            case 'D':
                // "P7D" gives 365 / 7, about 52.14.
                return 365.0 / count;
            case 'W':
                return 52.0 / count;
            case 'M':
                return 12.0 / count;
            case 'Y':
                return 1.0 / count;
            default:
                return 0;
        }
    }

    /**
     * Shows what the subscription costs per month, e.g. "≈ $0.83 / month" for $9.99 a year; the
     * view keeps its text when the period is unknown.
     */
    private static void showPerMonth(TextView view, SkuDetails details) {
        double perYear = periodsPerYear(details.getSubscriptionPeriod());
        if (perYear <= 0) {
            return;
        }
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        try {
            // An unknown currency code leaves the view's text as it is.
            format.setCurrency(Currency.getInstance(details.getPriceCurrencyCode()));
        } catch (IllegalArgumentException e) {
            return;
        }
        // Micros divided by a million give the price; 9 990 000 micros with "P1Y" gives 9.99 × 1 /
        // 12 ≈ 0.83.
        double perMonth = details.getPriceAmountMicros() / 1e6 * perYear / 12;
        view.setText(String.format(Locale.getDefault(), "\u2248 %s / month", format.format(perMonth)));
    }

    private void showSubsDetails(Map<String, SkuDetails> map) {
        if (map == null) {
            return;
        }
        SkuDetails shortSub = map.get(SKU_SHORT);
        SkuDetails yearSub = map.get(SKU_YEAR);
        if (shortSub != null) {
            binding.paywall2WPrice.setText(shortSub.getPrice());
            showPerMonth(binding.paywall2WSmallinfo, shortSub);
        }
        if (yearSub != null) {
            binding.paywall2YPrice.setText(yearSub.getPrice());
            showPerMonth(binding.paywall2YSmallinfo, yearSub);
        }
        // The saving tag is hidden every time details arrive and shown only when a saving is
        // worked out below.
        binding.paywall2YTag.setVisibility(View.INVISIBLE);
        // Prices are compared only in the same currency, because micros of different currencies do
        // not compare.
        if (shortSub != null && yearSub != null
                && shortSub.getPriceCurrencyCode().equals(yearSub.getPriceCurrencyCode())) {
            double shortPerYear = shortSub.getPriceAmountMicros() * periodsPerYear(shortSub.getSubscriptionPeriod());
            double yearPerYear = yearSub.getPriceAmountMicros() * periodsPerYear(yearSub.getSubscriptionPeriod());
            if (shortPerYear > 0 && yearPerYear > 0 && yearPerYear < shortPerYear) {
                // A weekly 1.99 costs 1.99 × 52 = 103.48 a year; against a yearly 9.99 that is
                // round(100 × (1 − 9.99 / 103.48)) = 90, shown as "-90%".
                int saving = (int) Math.round(100 * (1 - yearPerYear / shortPerYear));
                binding.paywall2YTag.setText(String.format(Locale.getDefault(), "-%d%%", saving));
                binding.paywall2YTag.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showInappDetails(Map<String, SkuDetails> map) {
        // Without lifetime details the price view keeps its layout text.
        if (map == null || !map.containsKey(SKU_LIFETIME)) {
            return;
        }
        binding.paywall2LtPrice.setText(map.get(SKU_LIFETIME).getPrice());
    }

    /**
     * Asks the store for what this account already owns. Only the store's answer unlocks
     * anything.
     */
    private void restore() {
        Analytics2.event("paywall2_restore");
        // The button is disabled during the fetch so repeated taps do not start several, and it is
        // re-enabled on both outcomes.
        binding.paywall2Restore.setEnabled(false);
        disposables.add(StickmanApp.sInstance.getPurchases().fetchPurchases()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(owned -> {
                    binding.paywall2Restore.setEnabled(true);
                    if (owned.isEmpty()) {
                        UIUtils.niceToast(R.string.nothing_to_restore, UIUtils.TOAST_KIND.INFO);
                        return;
                    }
                    UIUtils.niceToast(getString(R.string.success), UIUtils.TOAST_KIND.SUCCESS);
                    // The manifest reloads so the unlocked items show, then the paywall closes.
                    Manifest.getInstance().requestReload();
                    finish();
                }, e -> {
                    binding.paywall2Restore.setEnabled(true);
                    UIUtils.niceToast(R.string.no_conn_gplay, UIUtils.TOAST_KIND.ERROR);
                }));
    }

    private void startBackgroundVideo() {
        // The video plays only when its file exists; otherwise the view is removed from layout.
        if (VideoBackgroundView.backgroundFile.isFile()) {
            binding.videobg.setVisibility(View.VISIBLE);
            binding.videobg.setVideoPath(VideoBackgroundView.backgroundFile.getAbsolutePath());
        } else {
            binding.videobg.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrProps.initialize(this);
        binding = Paywall2Binding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // The view model is scoped to this activity, so it survives rotation with its LiveData.
        billingViewModel = ViewModelProviders.of(this).get(PurchasesViewModel.class);

        // The item count fills the format string, and the result is read as HTML.
        binding.textView4.setText(Html.fromHtml(String.format(getString(R.string.purchase_what_you_get_list),
                Manifest.getInstance().countItems())));

        binding.paywall2WCont.setOnClickListener(v -> buy(SKU_SHORT));
        binding.paywall2YCont.setOnClickListener(v -> buy(SKU_YEAR));
        binding.paywall2LtCont.setOnClickListener(v -> buy(SKU_LIFETIME));
        binding.paywall2Restore.setOnClickListener(v -> restore());
        binding.paywall2Terms.setOnClickListener(v -> IntentConnections.showPrivacyPolicy(this));
        binding.imageView22.setOnClickListener(v -> finish());

        // Store-side test actions, only in debug builds.
        if (BuildConfig.DEBUG) {
            binding.consume.setOnClickListener(v -> billingViewModel.consume(SKU_LIFETIME));
            binding.confiscate.setOnClickListener(v -> {
                // Clears the local store's in-app and subscription records.
                BillingClientLifecycle.getInstance().dataSource.deleteInapps();
                BillingClientLifecycle.getInstance().dataSource.deleteSubs();
            });
        } else {
            binding.consume.setVisibility(View.GONE);
            binding.confiscate.setVisibility(View.GONE);
        }

        // A null event is ignored; any other event is handed to the billing flow with this
        // activity.
        billingViewModel.buyEvent.observe(this, it -> {
            if (it != null) {
                BillingClientLifecycle.getInstance().launchBillingFlow(this, it);
            }
        });
        billingViewModel.subsDetails.observe(this, this::showSubsDetails);
        billingViewModel.inappsDetails.observe(this, this::showInappDetails);

        // Any purchase update, whatever its value, counts as a success and closes the screen.
        billingViewModel.purchaseUpdateEvent.observe(this, it -> {
            Analytics2.event("purchased_something");
            UIUtils.niceToast(getString(R.string.success), UIUtils.TOAST_KIND.SUCCESS);
            Manifest.getInstance().requestReload();
            finish();
        });

        billingViewModel.errorEvent.observe(this, it -> {
            if (it != null) {
                // The dialog finishes the activity when it is dismissed.
                DialogUtils.showGeneralErrorDialog(this, getString(R.string.billing_not_supported_message3),
                        null, this::finish, false);
            }
        });

        // This is asked last, so the answers reach the observers attached above.
        billingViewModel.querySkuDetails();

        Analytics2.event("paywall2_shown");
    }

    @Override
    protected void onResume() {
        super.onResume();
        startBackgroundVideo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops on pause; onResume reloads the video.
        binding.videobg.stopPlayback();
    }

    @Override
    protected void onDestroy() {
        // Disposing before super drops a pending restore, so its callback cannot touch the views
        // after destroy.
        disposables.clear();
        super.onDestroy();
    }
}
