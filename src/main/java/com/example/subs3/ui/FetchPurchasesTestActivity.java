/*
 * Test screen that fetches owned purchase ids through the IPurchases abstraction each time it
 * starts and logs them. mPurchases is built in onCreate over the BillingClientLifecycle singleton,
 * so it is ready by the time onStart calls printPurchases.
 */
package com.example.subs3.ui;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.example.subs3.IPurchases;
import com.example.subs3.PurchasesImpl;
import com.example.subs3.R;
import com.example.subs3.billingv3.core.BillingClientLifecycle;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class FetchPurchasesTestActivity extends FragmentActivity {

    private static final String TAG = "FetchPurchasesTestActiv";
    private IPurchases mPurchases;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testfragment);
        mPurchases = new PurchasesImpl(BillingClientLifecycle.getInstance());
    }
    @Override
    protected void onStart() {
        super.onStart();
        //проверка на сохраненные покупки
        printPurchases();


    }


    /**
     * Results arrive on the main thread, and each id is logged. A failure logs the exception
     * through the error callback instead of going unhandled.
     */
    public void printPurchases(){
            mPurchases.fetchPurchases()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(skus -> {
                    Log.d(TAG, "Persisted stuff: ");
                    for (String s : skus) {
                        Log.e(TAG, "!!!: " + s);
                    }
                }, e -> Log.e(TAG, "Error requesting purchases", e));

    }
}
