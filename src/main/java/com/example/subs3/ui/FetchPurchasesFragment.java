/*
 * Deprecated fragment that, on attach, takes the application's billing lifecycle and logs the ids
 * of owned subscriptions and in-app products. checkPurchases waits for the lifecycle's connection
 * stream, then runs both existence queries and merges their id sets into one view. printPurchases
 * delivers that on the main thread. billingClientLifecycle is assigned only in onAttach, so
 * checkPurchases must run after attach.
 */
package com.example.subs3.ui;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.example.subs3.SubApp;
import com.example.subs3.billingv3.core.BillingClientLifecycle;
import com.google.common.collect.Sets;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

@Deprecated
public class FetchPurchasesFragment extends Fragment {

    private static final String TAG = "FetchPurchasesFragment";

    private Runnable onReady;
    private Consumer<Throwable> onError;

    private BillingClientLifecycle billingClientLifecycle;

    public static FetchPurchasesFragment create(Runnable onReady, Consumer<Throwable> onError) {
        FetchPurchasesFragment frag = new FetchPurchasesFragment();
        frag.onReady = onReady;
        frag.onError = onError;
        return frag;
    }

    public Single<Sets.SetView<String>> checkPurchases() {
        // The Callable defers building the two queries until a connection signal arrives. zip
        // waits for both, and Sets::union merges them, e.g. {noads_sub} and {all} give {noads_sub,
        // all}.
        Callable<Single<Sets.SetView<String>>> query = () -> Single.zip(
                billingClientLifecycle.queryExistingSubs(),
                billingClientLifecycle.queryExistingInapps(),
                Sets::union);

        // The work is subscribed on a new thread. firstOrError reacts only to the first connection
        // signal, so later reconnects don't query again. If the stream completes empty, the Single
        // fails with NoSuchElementException.
        return billingClientLifecycle.onClientConnected
                .subscribeOn(Schedulers.newThread())
                .doOnNext(whatever -> Log.d(TAG, "Billing connected. Syncing purchases.."))
                .flatMapSingle(object -> Single.fromCallable(query))
                .flatMapSingle(single -> single)
                .firstOrError();
    }
    public Single<Boolean> noAds(){
        // Delegates to the local data source's anySku with the ids all and noads_sub.
        return ((SubApp) getContext().getApplicationContext()).getLocalDataSource().anySku("all", "noads_sub");
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.e(TAG, "onAttach: ");
        //проверка на сохраненные покупки
        billingClientLifecycle = ((SubApp) getContext().getApplicationContext()).getBillingClientLifecycle();
        printPurchases();
        printPurchases();
        printPurchases();
        Log.d("NO_ADS", noAds() + " ");
    }
    public void printPurchases(){
        checkPurchases()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(skus -> {
                    Log.d(TAG, "Persisted stuff: ");
                    for (String s : skus) {
                        Log.e(TAG, "!!!: " + s);
                    }
                }, e -> Log.e(TAG, "Error requesting purchases", e));

    }
}
