/*
 * Exposes the billing singleton's SKU-detail maps and purchase-update signal to the UI and turns
 * purchase requests into events. buy looks the SKU up among the in-app details first, then the
 * subscription details, and posts the built BillingFlowParams on buyEvent for an observer to act
 * on. consume hands the SKU straight to the billing singleton. querySkuDetails waits on the
 * singleton's connection stream and then asks it to query SKU details, posting a connection
 * exception to errorEvent on failure.
 */
package ru.prinoto.stickman.billing_v3.subs;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.example.subs3.billingv3.SingleLiveEvent;
import com.example.subs3.billingv3.core.BillingClientLifecycle;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

public class PurchasesViewModel extends AndroidViewModel {

    private static final String TAG = "PurchasesViewModel";
    /**
     * Shared billing singleton. The LiveData fields below take their references from it at
     * construction, so every instance of this model observes the same objects.
     */
    BillingClientLifecycle lifecycle = BillingClientLifecycle.getInstance();

    public SingleLiveEvent<BillingFlowParams> buyEvent = new SingleLiveEvent<>();
    public SingleLiveEvent<Throwable> errorEvent = new SingleLiveEvent<>();

    public LiveData<Boolean> purchaseUpdateEvent = lifecycle.purchaseUpdateEvent;
    public MutableLiveData<Map<String, SkuDetails>> subsDetails = lifecycle.subSkuDetails;
    public MutableLiveData<Map<String, SkuDetails>> inappsDetails = lifecycle.inappSkuDetails;

    public PurchasesViewModel(Application application) {
        super(application);
    }

    /**
     * Returns false without posting anything when neither map is loaded or neither contains the
     * SKU. An in-app entry wins over a subscription entry with the same key.
     */
    public boolean buy(String sku) {

        SkuDetails skuDetails = null;
        if (inappsDetails.getValue() != null) {
            skuDetails = inappsDetails.getValue().get(sku);
        }

        if (skuDetails == null && subsDetails.getValue() != null) {
            skuDetails = subsDetails.getValue().get(sku);
        }

        if (skuDetails == null) {
            return false;
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        // postValue hands the value to the main thread, so buy may be called from any thread.
        buyEvent.postValue(billingFlowParams);

        return true;

    }

    public void consume(String sku) {
        lifecycle.consumeBySku(sku);
    }

    /**
     * Waits for the billing client to connect, then queries SKU details on the main thread.
     * A connection failure is posted to {@link #errorEvent}.
     */
    public void querySkuDetails() {
        // Each call subscribes anew, and the returned subscription is not kept. Any error from the
        // stream is replaced by a generic BillingConnectionException before it is posted.
        lifecycle.onClientConnected
                .subscribeOn(Schedulers.newThread())
                .doOnNext(b -> Log.d(TAG, "Billing connected. Querying details.."))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(b -> BillingClientLifecycle.getInstance().querySkuDetails(),
                        e -> errorEvent.postValue(new BillingClientLifecycle.BillingConnectionException()));
    }

}
