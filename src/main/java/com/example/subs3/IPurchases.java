/*
 * Describes how the app checks and acts on purchased perks, synchronously, as lifecycle-aware
 * LiveData or as Rx singles, plus fetching purchases from the store and a local unlock.
 */
package com.example.subs3;

import androidx.lifecycle.LiveData;

import com.google.common.collect.Sets;

import io.reactivex.Completable;
import io.reactivex.Single;

import javax.annotation.Nonnull;

public interface IPurchases {
    void runOrPurchase(AVAILABLE_PERKS all, @Nonnull Runnable run);

    boolean isEntitledToBlocking(AVAILABLE_PERKS all);

    LiveData<Boolean> isEntitledToLive(AVAILABLE_PERKS all);

    Single<Boolean> isEntitledToSingle(AVAILABLE_PERKS all);

    enum AVAILABLE_PERKS {
        NO_ADS,
        CONTENT,
        CONVERTING,
        ALL}

    Single<Sets.SetView<String>> fetchPurchases();

    Completable localUnlock();
}
