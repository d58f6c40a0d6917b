/*
 * Answers perk entitlement questions from purchase records in the local billing database reached
 * through BillingClientLifecycle, and syncs purchases from the store once the billing client
 * connects. ALL is satisfied by any product except "noads_sub", NO_ADS by any known product, and
 * the other perks are rejected. The LiveData answers merge one database stream per product through
 * a MediatorLiveData, and the Single answers query the data source once.
 */
package com.example.subs3;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Transformations;

import com.example.subs3.billingv3.Skus;
import com.example.subs3.billingv3.core.BillingClientLifecycle;
import com.example.subs3.billingv3.disk.LocalDataSource;
import com.example.subs3.billingv3.disk.PurchasesDao;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

public class PurchasesImpl implements IPurchases {

    private static final String TAG = "PurchasesImpl";
    private BillingClientLifecycle mBillingClientLC;
    /**
     * Must be assigned before runOrPurchase is called for a perk the user lacks, or that call
     * fails.
     */
    public Runnable launchPurchase;

    public PurchasesImpl(@Nonnull BillingClientLifecycle billingClientLC) {
        mBillingClientLC = billingClientLC;
    }

    @Override
    public void runOrPurchase(AVAILABLE_PERKS all, @Nonnull Runnable run) {
        // The result is delivered on the main thread, so both callbacks run there.
        isEntitledToSingle(all).observeOn(AndroidSchedulers.mainThread()).subscribe(aBoolean -> {
            if (!aBoolean) {
                launchPurchase.run();
            } else {
                run.run();
            }
        });
    }

    @Override
    public boolean isEntitledToBlocking(AVAILABLE_PERKS all) {
        // Blocks the calling thread until the local query completes.
        return isEntitledToSingle(all).blockingGet();
    }

    @Override
    public LiveData<Boolean> isEntitledToLive(AVAILABLE_PERKS perks) {
        switch (perks) {
            case ALL:
                // CONTENT and CONVERTING fall to the default branch and throw.
                return anyOf(unlockingSkus());
            case NO_ADS:
                return anyOf(Skus.SKUS.keySet());
            default:
                 throw new IllegalArgumentException(""+perks);

        }
    }

    @Override
    public Single<Boolean> isEntitledToSingle(AVAILABLE_PERKS perks) {
        switch (perks) {
            case ALL:
                return fullUnlock();
            case NO_ADS:
                return noAds();
            default:
                throw new IllegalArgumentException(""+perks);
        }
    }

    @Override
    public Single<Sets.SetView<String>> fetchPurchases() {
        // Deferred in a Callable so that both store queries are created only after the client
        // connects; their results are merged by set union.
        Callable<Single<Sets.SetView<String>>> callable = () -> Single.zip(
                mBillingClientLC.queryExistingSubs(),
                mBillingClientLC.queryExistingInapps(),
                Sets::union);

        // firstOrError makes only the first connection event trigger a sync.
        return mBillingClientLC
                .onClientConnected
                .subscribeOn(Schedulers.newThread())
                .doOnNext(v -> {
                    Log.d("PurchasesImpl", "Billing connected. Syncing purchases..");
                })
                .flatMapSingle(it -> Single.fromCallable(callable))
                .flatMapSingle(it -> it)
                .firstOrError();
    }
    @Override
    public Completable localUnlock() {
        // Records an in-app purchase named "all" through the singleton lifecycle rather than the
        // instance given to the constructor.
        return BillingClientLifecycle.getInstance().dataSource.insertInapp("all");
    }

    private Single<Boolean> noAds() {
        String[] skus = new ArrayList<>(Skus.SKUS.keySet()).toArray(new String[0]);
        return localDataSource().anySku(skus);
    }

    /**
     * Keeps the latest entitlement per product in a map and maps it to true when any entry is
     * true, so an empty map gives false.
     */
    private LiveData<Boolean> anyOf(@Nonnull Collection<String> skus ) {
        MediatorLiveData<Map<String, Boolean>> skusMap = new MediatorLiveData<>();
        skusMap.postValue(new HashMap<>());

        for (String sku: skus) {
            skusMap.addSource(getProductLive(sku), isEntitled -> {
                Map<String, Boolean> existingMap = skusMap.getValue();
                existingMap.put(sku, isEntitled);
                skusMap.postValue(existingMap);
            });
        }
        return Transformations.map(skusMap, map -> Iterables.any(map.values(), aBoolean -> aBoolean));
    }

    /**
     * Keeps the set of products currently owned, adding or removing each one as its database
     * stream changes.
     */
    private LiveData<Set<String>> allOf(@Nonnull Collection<String> skus) {
        MediatorLiveData<Set<String>> skusSet = new MediatorLiveData<>();
        skusSet.postValue(new HashSet<>());
        for (String sku: skus) {
            skusSet.addSource(getProductLive(sku), (Boolean isEntitled) -> {
                Set<String> set = skusSet.getValue();
                if (isEntitled) {
                    set.add(sku);
                } else {
                    set.remove(sku);
                }
                skusSet.postValue(set);
            });
        }
        return skusSet;
    }

    /**
     * Lists owned products one per line, each followed by a newline.
     */
    public LiveData<String> allStringSkus() {
        return Transformations.map(allOf(Skus.SKUS.keySet()), skuSet -> {
            StringBuilder builder = new StringBuilder();
            for (String s : skuSet) {
                builder.append(s);
                builder.append("\n");
            }
            return builder.toString();
        });
    }


    private Single<Boolean> fullUnlock() {
        String[] skus = unlockingSkus().toArray(new String[0]);
        return localDataSource().anySku(skus);
    }

    /**
     * Every known product except "noads_sub" counts toward a full unlock.
     */
    private ArrayList<String> unlockingSkus() {
        ArrayList<String> skus = new ArrayList<>(Skus.SKUS.keySet());
        skus.remove("noads_sub");
        return skus;
    }

    /**
     * In-app products and subscriptions live in separate tables, and the presence of a row is what
     * counts as owning the product.
     */
    private LiveData<Boolean> getProductLive(String sku) {
        PurchasesDao dao = localDataSource().appDatabase.purchasesDao();
        if (Skus.isInApp(sku)) {
            return Transformations.map(dao.getInappLive(sku), PurchasesImpl::nonNull);
        } else {
            return Transformations.map(dao.getSubLive(sku), PurchasesImpl::nonNull);
        }
    }

    private static boolean nonNull(Object it) {
        return it != null;
    }

    private LocalDataSource localDataSource() {
        return mBillingClientLC.dataSource;
    }

}
