package com.example.subs3.billingv3.core;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.example.subs3.billingv3.AppExecutors;
import com.example.subs3.billingv3.InappStatus;
import com.example.subs3.billingv3.SingleLiveEvent;
import com.example.subs3.billingv3.Skus;
import com.example.subs3.billingv3.disk.LocalDataSource;
import com.example.subs3.billingv3.disk.PurchasesDatabase;
import com.google.common.collect.Sets;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Owns the one Play Billing client of the app. Purchases the store reports are written to the
 * local database through {@link #dataSource}; entitlement questions are answered from there.
 * When the store cannot be reached, nothing is written and nothing is unlocked.
 */
public class BillingClientLifecycle implements LifecycleObserver, PurchasesUpdatedListener,
        BillingClientStateListener {

    private static final String TAG = "BillingLifecycle";

    private static volatile BillingClientLifecycle INSTANCE;

    private final Application app;
    private BillingClient billingClient;

    public final LocalDataSource dataSource;

    /**
     * The purchases reported by the last purchase flow.
     */
    public final MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();

    /**
     * SKU to details, filled by querySkuDetails. Null until the first answer arrives.
     */
    public final MutableLiveData<Map<String, SkuDetails>> subSkuDetails = new MutableLiveData<>();
    public final MutableLiveData<Map<String, SkuDetails>> inappSkuDetails = new MutableLiveData<>();

    /**
     * Fires once the store has confirmed a completed purchase and the database has been synced.
     */
    public final SingleLiveEvent<Boolean> purchaseUpdateEvent = new SingleLiveEvent<>();

    // Replaced after a failure or a disconnect, so the next subscriber starts a new attempt.
    private BehaviorSubject<Boolean> connection = BehaviorSubject.create();
    private boolean connecting;

    /**
     * Emits true once the client is connected, starting the connection if needed. Errors with a
     * BillingConnectionException when the store cannot be reached.
     */
    public final Observable<Boolean> onClientConnected = Observable.defer(() -> {
        BehaviorSubject<Boolean> current;
        synchronized (this) {
            current = connection;
            if (!current.hasValue() && !connecting) {
                startConnection();
            }
        }
        // The setup may have finished (and failed) synchronously; current still reports it.
        return current;
    });

    private BillingClientLifecycle(Application app) {
        this.app = app;
        this.dataSource = LocalDataSource.getInstance(new AppExecutors(), PurchasesDatabase.getInstance(app));
    }

    /**
     * Creates the shared instance on the first call; later calls return it. Nothing connects
     * until create() runs or onClientConnected is subscribed.
     */
    public static BillingClientLifecycle getInstance(Application app) {
        if (INSTANCE == null) {
            synchronized (BillingClientLifecycle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingClientLifecycle(app);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * The instance created by getInstance(Application), normally from the Application's onCreate.
     */
    public static BillingClientLifecycle getInstance() {
        if (INSTANCE == null) {
            throw new IllegalStateException("BillingClientLifecycle.getInstance(Application) was not called");
        }
        return INSTANCE;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        Log.d(TAG, "ON_CREATE");
        synchronized (this) {
            if (!connection.hasValue() && !connecting) {
                startConnection();
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        Log.d(TAG, "ON_DESTROY");
        BehaviorSubject<Boolean> closed;
        synchronized (this) {
            if (billingClient != null && billingClient.isReady()) {
                Log.d(TAG, "BillingClient can only be used once -- closing connection");
                billingClient.endConnection();
            }
            closed = connection;
            connection = BehaviorSubject.create();
            connecting = false;
        }
        // Whoever still waits for this connection is told it will not come.
        if (!closed.hasValue()) {
            closed.onError(new BillingConnectionException("Billing client closed"));
        }
    }

    // Callers hold the lock.
    private void startConnection() {
        connecting = true;
        Log.d(TAG, "BillingClient: Start connection...");
        client().startConnection(this);
    }

    // A closed client cannot connect again, so a new one is built.
    private synchronized BillingClient client() {
        if (billingClient == null || billingClient.getConnectionState() == BillingClient.ConnectionState.CLOSED) {
            billingClient = BillingClient.newBuilder(app)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
        }
        return billingClient;
    }

    @Override
    public void onBillingSetupFinished(@Nonnull BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + billingResult.getDebugMessage());
        BehaviorSubject<Boolean> current;
        synchronized (this) {
            connecting = false;
            current = connection;
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                connection = BehaviorSubject.create();
            }
        }
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            current.onNext(true);
            // Brings the stored purchases in line with the store.
            Single.zip(queryExistingSubs(), queryExistingInapps(), Sets::union)
                    .subscribe(skus -> Log.d(TAG, "Synced purchases: " + skus),
                            e -> Log.e(TAG, "Error syncing purchases", e));
        } else if (!current.hasValue()) {
            current.onError(new BillingConnectionException(billingResult));
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
        BehaviorSubject<Boolean> lost;
        synchronized (this) {
            lost = connection;
            connection = BehaviorSubject.create();
            connecting = false;
        }
        if (!lost.hasValue()) {
            lost.onError(new BillingConnectionException("Billing service disconnected"));
        }
    }

    /**
     * Queries the details of every SKU in Skus and posts them to inappSkuDetails and subSkuDetails.
     * Nothing is posted when the query fails.
     */
    public void querySkuDetails() {
        querySkuDetails(BillingClient.SkuType.INAPP, inappSkuDetails);
        querySkuDetails(BillingClient.SkuType.SUBS, subSkuDetails);
    }

    private void querySkuDetails(String skuType, MutableLiveData<Map<String, SkuDetails>> target) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType(skuType)
                .setSkusList(Skus.ofType(skuType))
                .build();
        client().querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.w(TAG, "querySkuDetails " + skuType + ": " + billingResult.getResponseCode()
                        + " " + billingResult.getDebugMessage());
                return;
            }
            Map<String, SkuDetails> details = new HashMap<>();
            if (skuDetailsList != null) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    details.put(skuDetails.getSku(), skuDetails);
                }
            }
            target.postValue(details);
        });
    }

    /**
     * Asks the store for the owned one-time products and stores them. Emits the stored SKUs.
     */
    public Single<Set<String>> queryExistingInapps() {
        return queryPurchases(BillingClient.SkuType.INAPP).flatMap(dataSource::persistInapps);
    }

    /**
     * Asks the store for the held subscriptions and stores them. Emits the stored SKUs.
     */
    public Single<Set<String>> queryExistingSubs() {
        return queryPurchases(BillingClient.SkuType.SUBS).flatMap(dataSource::persistSubs);
    }

    // Only completed purchases are emitted; pending ones grant nothing yet.
    private Single<List<Purchase>> queryPurchases(String skuType) {
        return Single.create(emitter -> client().queryPurchasesAsync(skuType, (billingResult, purchaseList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                emitter.onSuccess(completed(purchaseList));
            } else {
                emitter.onError(new BillingConnectionException(billingResult));
            }
        }));
    }

    /**
     * The purchased ones among purchaseList. Those not acknowledged yet are acknowledged, or the
     * store would refund them after three days.
     */
    private List<Purchase> completed(List<Purchase> purchaseList) {
        List<Purchase> completed = new ArrayList<>();
        if (purchaseList == null) {
            return completed;
        }
        for (Purchase purchase : purchaseList) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            completed.add(purchase);
            if (!purchase.isAcknowledged()) {
                acknowledge(purchase.getPurchaseToken());
            }
        }
        return completed;
    }

    private void acknowledge(String purchaseToken) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        client().acknowledgePurchase(params, billingResult ->
                Log.d(TAG, "acknowledgePurchase: " + billingResult.getResponseCode()
                        + " " + billingResult.getDebugMessage()));
    }

    @Override
    public void onPurchasesUpdated(@Nonnull BillingResult billingResult, List<Purchase> purchaseList) {
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "onPurchasesUpdated: " + responseCode + " " + billingResult.getDebugMessage());
        if (responseCode == BillingClient.BillingResponseCode.OK && purchaseList != null) {
            purchases.postValue(purchaseList);
            boolean anyCompleted = !completed(purchaseList).isEmpty();
            // Each table is replaced by what the store reports for its type, so a new purchase of
            // one type leaves the other table as it is.
            Single.zip(queryExistingSubs(), queryExistingInapps(), Sets::union)
                    .subscribe(skus -> {
                        Log.d(TAG, "Stored purchases: " + skus);
                        if (anyCompleted) {
                            purchaseUpdateEvent.postValue(true);
                        }
                    }, e -> Log.e(TAG, "Error storing purchases", e));
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Single.zip(queryExistingSubs(), queryExistingInapps(), Sets::union)
                    .subscribe(skus -> Log.d(TAG, "Already owned; stored purchases: " + skus),
                            e -> Log.e(TAG, "Error storing purchases", e));
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
        }
    }

    /**
     * Launches the store's purchase screen over activity. Returns the BillingResponseCode; the
     * outcome of the purchase arrives later through onPurchasesUpdated.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingClient client = client();
        if (!client.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        BillingResult billingResult = client.launchBillingFlow(activity, params);
        Log.d(TAG, "launchBillingFlow: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        return billingResult.getResponseCode();
    }

    /**
     * Consumes the one-time purchase with this token. The stored row is left as it is.
     */
    public void consume(String purchaseToken) {
        consume(purchaseToken, () -> {
        });
    }

    /**
     * Consumes the stored one-time purchase of sku and, once the store confirms, deletes its row.
     * Does nothing when sku is not stored.
     */
    public void consumeBySku(String sku) {
        Maybe.fromCallable(() -> dataSource.appDatabase.purchasesDao().getInapp(sku))
                .subscribeOn(Schedulers.io())
                .subscribe(inapp -> consume(inapp.purchaseToken, () -> dataSource.deleteInapp(sku)),
                        e -> Log.e(TAG, "consumeBySku " + sku, e),
                        () -> Log.w(TAG, "consumeBySku: " + sku + " is not stored"));
    }

    private void consume(String purchaseToken, Runnable onConsumed) {
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        client().consumeAsync(params, (billingResult, token) -> {
            Log.d(TAG, "consume: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                onConsumed.run();
            }
        });
    }

    /**
     * The row stored for a one-time purchase, under its first SKU.
     */
    public static InappStatus toInapp(Purchase purchase) {
        InappStatus inapp = new InappStatus();
        inapp.sku = purchase.getSkus().get(0);
        inapp.purchaseToken = purchase.getPurchaseToken();
        return inapp;
    }

    /**
     * The store could not be reached, or refused the request.
     */
    public static class BillingConnectionException extends Exception {

        public BillingConnectionException() {
            super("Billing client is not connected");
        }

        public BillingConnectionException(String message) {
            super(message);
        }

        public BillingConnectionException(BillingResult billingResult) {
            super("Billing response " + billingResult.getResponseCode() + ": " + billingResult.getDebugMessage());
        }
    }
}
