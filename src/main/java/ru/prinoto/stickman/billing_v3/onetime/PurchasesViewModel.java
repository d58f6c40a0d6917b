/*
 * Exposes billing state from the shared BillingClientLifecycle instance to the purchase screen.
 * The product detail maps and purchase updates are the lifecycle's own LiveData objects, exposed
 * again under this class's field names. buy looks up a product in those maps and posts
 * BillingFlowParams on buyEvent for the activity to launch. querySkuDetails waits for the client
 * connection before asking for details.
 */
package ru.prinoto.stickman.billing_v3.onetime;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.bugsnag.android.Bugsnag;
import com.example.subs3.IPurchases;
import com.example.subs3.PurchasesImpl;
import com.example.subs3.billingv3.SingleLiveEvent;
import com.example.subs3.billingv3.core.BillingClientLifecycle;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.UIUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

public class PurchasesViewModel extends AndroidViewModel {

    private static final String TAG = "PurchasesViewModel";
    BillingClientLifecycle lifecycle = BillingClientLifecycle.getInstance();
    public SingleLiveEvent<BillingFlowParams> buyEvent = new SingleLiveEvent<>();
    public SingleLiveEvent<Throwable> errorEvent = new SingleLiveEvent<>();

    public PurchasesViewModel(Application application) {
        super(application);
    }

    /**
     * Field initializers run in declaration order before the constructor body, even when they
     * appear after the constructor in the source. So lifecycle is already set when these fields
     * read it.
     */
    public LiveData<Boolean> purchaseUpdateEvent = lifecycle.purchaseUpdateEvent;

    public SingleLiveEvent<String> openPlayStoreSubscriptionsEvent = new SingleLiveEvent<>();

    public MutableLiveData<Map<String, SkuDetails>> subsDetails = lifecycle.subSkuDetails;
    public MutableLiveData<Map<String, SkuDetails>> inappsDetails = lifecycle.inappSkuDetails;

    private IPurchases purchasesInterface = new PurchasesImpl(lifecycle);

    /**
     * Checks in-app details first, then subscriptions. A sku missing from both, including when no
     * details have loaded yet, shows an error toast, reports an exception and posts nothing.
     * postValue lets the method run on any thread, and the observer receives the value on the main
     * thread.
     */
    public void buy(String sku) {
        SkuDetails skuDetails = null;
        if (inappsDetails.getValue() != null) {
            skuDetails = inappsDetails.getValue().get(sku);
        }
        if (skuDetails == null && subsDetails.getValue() != null) {
            skuDetails = subsDetails.getValue().get(sku);
        }

        if (skuDetails == null) {
            UIUtils.niceToast(R.string.error_unknown, UIUtils.TOAST_KIND.ERROR);
            Bugsnag.notify(new IllegalStateException("No sku"));
            return;
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        buyEvent.postValue(billingFlowParams);
    }

    public void consume(String sku) {
        lifecycle.consumeBySku(sku);
    }

    public void querySkuDetails() {
        // Each signal from onClientConnected triggers a new details query on the main thread. A
        // failure on that stream posts a new BillingConnectionException rather than the original
        // error.
        lifecycle.onClientConnected
                .subscribeOn(Schedulers.newThread())
                .doOnNext(b -> Log.d(TAG, "Billing connected. Querying details.."))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(b -> BillingClientLifecycle.getInstance().querySkuDetails(),
                        e -> errorEvent.postValue(new BillingClientLifecycle.BillingConnectionException()));
    }


}
