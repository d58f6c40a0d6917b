/*
 * Exposes the billing lifecycle's product details to activities and turns a product id into a
 * purchase request. The LiveData fields are taken from the application's BillingClientLifecycle in
 * the constructor, so views read that shared data. buy() resolves the details and posts
 * BillingFlowParams on buyEvent for an activity to launch.
 */
package com.example.subs3.ui;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.example.subs3.SubApp;
import com.example.subs3.billingv3.SingleLiveEvent;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

public class BillingViewModel extends
        AndroidViewModel {
    public MutableLiveData<Map<String, SkuDetails>> subsDetails;
    public MutableLiveData<Map<String, SkuDetails>> inappsDetails;
    private MutableLiveData<List<Purchase>> purchases;
    // for buying
    public SingleLiveEvent<BillingFlowParams> buyEvent = new SingleLiveEvent<>();
    public SingleLiveEvent<String> openPlayStoreSubscriptionsEvent = new SingleLiveEvent<>();

    public BillingViewModel(Application app) {
        super(app);
        // The cast requires the Application to be SubApp, or construction throws
        // ClassCastException.
        SubApp subApp = (SubApp) app;
        purchases = subApp.getBillingClientLifecycle()
                .purchases;
        subsDetails = subApp.getBillingClientLifecycle()
                .subSkuDetails;
        inappsDetails = subApp.getBillingClientLifecycle()
                .inappSkuDetails;
    }
    public void querySkuDetails(){
}
    /**
     * In-app details are searched before subscriptions, so an id present in both resolves to the
     * in-app one. If neither map holds the id, or both are still unloaded, checkNotNull throws
     * NullPointerException.
     */
    public void buy(String sub) {
        SkuDetails s = null;
        if (inappsDetails.getValue() != null)
            s = inappsDetails.getValue().get(sub);
        if (s == null && subsDetails.getValue() != null)
            s = subsDetails.getValue().get(sub);
        Preconditions.checkNotNull(s);
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(s)
                .build();
        // postValue can be called from any thread; the observer in QueryPurchasesTest launches the
        // flow.
        buyEvent.postValue(flowParams);
    }
}
