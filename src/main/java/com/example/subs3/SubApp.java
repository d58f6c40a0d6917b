/*
 * Application class whose getters fetch the purchase store and billing client from their factories
 * and pass the app itself as context.
 */
package com.example.subs3;

import android.app.Application;

import com.example.subs3.billingv3.AppExecutors;
import com.example.subs3.billingv3.core.BillingClientLifecycle;
import com.example.subs3.billingv3.disk.LocalDataSource;
import com.example.subs3.billingv3.disk.PurchasesDatabase;

/**
 * The subs3 sample's Application: hands out the shared purchase store and billing client.
 */
public class SubApp extends Application {

    /**
     * Created once with the app, so each getLocalDataSource call passes the same executors.
     */
    private final AppExecutors appExecutors = new AppExecutors();

    /**
     * The app is the database context, and LocalDataSource decides whether a new store is made.
     */
    public LocalDataSource getLocalDataSource() {
        return LocalDataSource.getInstance(appExecutors, PurchasesDatabase.getInstance(this));
    }

    public BillingClientLifecycle getBillingClientLifecycle() {
        return BillingClientLifecycle.getInstance(this);
    }
}
