/*
 * Keeps the app's record of owned in-app items and subscriptions in a local database. Reads and
 * writes are exposed as RxJava types, except deletes, which are queued as fire-and-forget tasks on
 * the disk executor. Bulk writes from billing purchases replace a whole table in one transaction
 * and then emit the stored SKUs. One shared instance is handed out by getInstance.
 */
package com.example.subs3.billingv3.disk;

import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.example.subs3.billingv3.AppExecutors;
import com.example.subs3.billingv3.InappStatus;
import com.example.subs3.billingv3.Skus;
import com.example.subs3.billingv3.SubscriptionStatus;
import com.example.subs3.billingv3.core.BillingClientLifecycle;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.annotation.Nonnull;

public class LocalDataSource {

    /**
     * Disk executor taken from AppExecutors; only the delete methods use it, while the other
     * methods run on RxJava schedulers.
     */
    private final Executor executor;
    public final PurchasesDatabase appDatabase;


    // For Singleton instantiation
    private static volatile LocalDataSource INSTANCE = null;

    private LocalDataSource(
            Executor executor,
            PurchasesDatabase appDatabase) {
        this.executor = executor;
        this.appDatabase = appDatabase;
    }

    /**
     * Nothing runs until the Completable is subscribed. The delete and insert share one
     * transaction, so readers never see the in-app table empty between the two steps, and a failed
     * insert rolls back to the old rows.
     */
    private Completable doUpdateInapps(List<InappStatus> inapps) {
        return Completable.fromAction(() -> {
            appDatabase.runInTransaction(() -> {
                appDatabase.purchasesDao().deleteAllInapps();
                appDatabase.purchasesDao().insertInapps(inapps);
            });
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Same replace-all pattern as doUpdateInapps, applied to the subscription table.
     */
    private Completable doUpdateSubs(List<SubscriptionStatus> subs) {
        return Completable.fromAction(() -> {
            appDatabase.runInTransaction(() -> {
                appDatabase.purchasesDao().deleteAllSubs();
                appDatabase.purchasesDao().insertSubscriptions(subs);
            });
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Double-checked locking on the volatile field; arguments passed after the first call are
     * ignored.
     */
    public static LocalDataSource getInstance(AppExecutors executors, PurchasesDatabase appDatabase) {
        if (INSTANCE == null) {
            synchronized(LocalDataSource.class) {
                if (INSTANCE == null) {
                    INSTANCE = new LocalDataSource(executors.diskIO, appDatabase);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Each SKU is looked up only in the table for its kind. any() stops at the first hit and
     * yields false when nothing matches, so an empty argument list gives false. Example: "a" is a
     * stored in-app item and "b" is a subscription with no row, so true zipped with false gives
     * true.
     */
    public Single<Boolean> anySku(String ...anySku) {
        PurchasesDao dao = appDatabase.purchasesDao();
        Single<Boolean> inapp = Observable.fromArray(anySku)
            .filter(Skus::isInApp)
            .map(sku -> dao.getInapp(sku) != null)
            .any(result -> result);  // in case any of them were found
        Single<Boolean> sub = Observable.fromArray(anySku)
            .filter(Skus::isSub)
            .map(sku -> dao.getSubscription(sku) != null)
            .any(result -> result);
        return Single.zip(inapp, sub, (result1, result2) -> result1 || result2)
            .subscribeOn(Schedulers.io());
    }

    /**
     * Fire-and-forget: the caller gets no completion signal, so a read made right afterwards may
     * still see the row.
     */
    public void deleteInapp(String sku) {
        executor.execute(() -> {
            appDatabase.purchasesDao().deleteInapp(sku);
            Log.e("DATABASE", "deleted inapp " + sku);
        });
    }

    public void deleteInapps() {
        executor.execute(() -> {
            appDatabase.purchasesDao().deleteAllInapps();
            Log.e("DATABASE", "deleted all inapps");
        });
    }

    public void deleteSub(String sku) {
        executor.execute(() -> {
            appDatabase.purchasesDao().deleteSub(sku);
            Log.e("DATABASE", "deleted sub " + sku);
        });
    }

    public void deleteSubs() {
        executor.execute(() -> {
            appDatabase.purchasesDao().deleteAllSubs();
            Log.e("DATABASE", "deleted all subs");
        });
    }

    /**
     * Builds a row holding only the SKU and a fixed token string. Nothing is written until the
     * Completable is subscribed, and the write then runs on a new thread.
     */
    public Completable insertInapp(String sku) {
        return Completable.fromAction(() -> {
            final InappStatus tmp = new InappStatus();
            tmp.sku = sku;
            tmp.purchaseToken = "dummy_token";
            appDatabase.purchasesDao().insertInapps(Collections.singletonList(tmp));
            Log.e("DATABASE", "inserted inapp " + sku);
        }).subscribeOn(Schedulers.newThread());
    }

    public Completable insertSub(String sku) {
        return Completable.fromAction(() -> {
            final SubscriptionStatus tmp = new SubscriptionStatus();
            tmp.sku = sku;
            tmp.purchaseToken = "dummy_token";
            appDatabase.purchasesDao().insertSubscriptions(Collections.singletonList(tmp));
            Log.e("DATABASE", "inserted sub " + sku);
        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * An empty input returns early and leaves the table untouched. A non-empty input with no
     * in-app purchases still clears the table. Example: one in-app purchase for "x" plus one
     * subscription stores a single row, then emits {"x"} once the write completes.
     */
    public Single<Set<String>> persistInapps(@Nonnull Collection<Purchase> purchases) {
        if (purchases.isEmpty()) {
            return Single.just(Sets.newHashSet());
        }
        // get the inapps
        ImmutableList<InappStatus> inapps = FluentIterable.from(purchases)
                .filter(Skus::isInApp)
                .transform(BillingClientLifecycle::toInapp)
                .toList();
        // skus of the inapps
        ImmutableSet<String> inappSkus = FluentIterable.from(inapps)
                .transform(inapp -> inapp.sku)
                .toSet();
        // do persist
        return doUpdateInapps(inapps).toSingleDefault(inappSkus);
    }

    /**
     * Mirrors persistInapps for subscriptions: empty input leaves the table alone; otherwise the
     * table is replaced by the subscription purchases and their SKU set is emitted.
     */
    public Single<Set<String>> persistSubs(@Nonnull Collection<Purchase> purchases) {
        if (purchases.isEmpty()) {
            return Single.just(Sets.newHashSet());
        }

        ImmutableList<SubscriptionStatus> subs = FluentIterable.from(purchases)
                .filter(Skus::isSub)
                .transform(SubscriptionStatus::fromPurchase)
                .toList();

        final ImmutableSet<String> subSkus = FluentIterable.from(subs)
                .transform(subscription -> subscription.sku)
                .toSet();

        return doUpdateSubs(subs).toSingleDefault(subSkus);
    }

}
