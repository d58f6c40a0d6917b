/*
 * Keeps the ordered list of pack names that PacksAdapter shows and handles the adapter's user
 * actions. update() loads the names from a Manifest query off the main thread, filters them, sorts
 * them by fixed weights, appends "~userpack" and then notifies the attached view on the main
 * thread. The constructor starts that load, so the list stays empty until the first result
 * arrives. The view comes and goes through onSetView and onClearView, and every callback checks it
 * for null, so results that arrive after clearing change only the list. Deleting a pack is refused
 * while the current scene uses any item from that pack.
 */
package ru.prinoto.stickman.features.editor.widgets.itemchooser.packsadapter;

import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.google.common.collect.Iterables;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.features.editor.widgets.itemchooser.ItemChooserContract;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.manifest.Item;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.units.manifest.Query;
import ru.prinoto.stickman.units.manifest.pack.PackMeta;

public class PacksAdapterPresenter {

    private ItemChooserContract.Presenter mChooserPresenter;
    /**
     * Changed only in main-thread subscribers, while the adapter reads it by index.
     */
    private final List<String> mPacks = new LinkedList<>();
    private PacksAdapterContract.View mView;
    /**
     * Higher weight sorts first. The get override answers 0 for unknown keys, but the comparator
     * checks containsKey first, so unlisted packs rank as Integer.MIN_VALUE, below every listed
     * one.
     */
    private final HashMap<String, Integer> mPacksWeights = new HashMap<String, Integer>() {
        {
            put("jungle", 20);
            put("lansatro.farm", 19);
            put("newstickman", 18);
            put("vk.gr1", 17);
            put("vk.gr2", 16);
            put("pack.author1", 15);
            put("author2.things", 14);
            put("puppet", 13);
            put("christmas", 12);
            put("lansatro.vio", 11);
            put("lansatro.space1", 10);
            put("~userpack", -1);
        }

        @Override
        public Integer get(Object key) {
            return containsKey(key)? super.get(key) : 0;
        }
    };

    public PacksAdapterPresenter(ItemChooserContract.Presenter chooserPresenter) {
        mChooserPresenter = chooserPresenter;
        // The Disposable of this first load isn't kept.
        update();
    }

    String get(int index) {
        return mPacks.get(index);
    }

    /**
     * Reads the pack's META asset from its external path; the IOException reaches the caller, and
     * the context menu then opens empty.
     */
    PackMeta getMeta(String packName) throws IOException {
        String p = ExternalPack.getPath(packName, ExternalPack.ASSET.META);
        return PackMeta.getFromFile(p);
    }

    /**
     * Drops hidden packs, "common" and "@", and keeps the query order for everything else.
     */
    public Single<List<String>> getPacks() {
        return Manifest.getInstance().queryPacks(Query.empty())
                .flattenAsObservable(l -> l)
                .filter(p -> !ExternalPack.sHiddenPacks.contains(p.mName))
                .filter(p -> !"common".equals(p.mName))
                .filter(p -> !"@".equals(p.mName))
                .map(v -> v.mName)
                .collectInto(new LinkedList<String>(), List::add);
    }

    public void onClearView() {
        mView = null;
    }

    /**
     * Always returns a Disposable; the early exits return a subscription to an empty Observable,
     * which has already completed.
     */
    Disposable onDeletePackRequested(@Nonnull PackMeta meta) {
        if (meta == null) {
            return Observable.empty().subscribe();
        }

        // Check for usages first
        Collection<Item> usedInScene = SceneHelper.getUsedExternalItems(SceneManager.getInstance().getCurrentScene());
        // Compares each scene item's pack name with the system name; a single match aborts the
        // deletion.
        if (Iterables.any(usedInScene, exCh -> exCh.mPackName.equals(meta.mSysName))) {
            if (mView != null) {
                mView.onError();
            }
            return Observable.empty().subscribe();
        }

        // Results come back on the main thread. update() reloads the list asynchronously, and the
        // immediate notify redraws the current list first.
        return Manifest.getInstance().requestDeletingPack(meta.mSysName)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    update();
                    if (mView != null) {
                        mView.notifyDataChanged();
                        mView.onPackDeleted(meta.mSysName, meta.version);
                    }
                }, e -> {
                       Log.e("pack_presenter", "", e);
                       if (mView != null) {
                           mView.onError();
                       }
                });
    }

    void onPackClicked(String name) {
        mChooserPresenter.onPackClicked(name);
    }

    void onPackInfoRequested(@Nullable PackMeta meta) {
        if (mView == null || meta == null) {
            return;
        }

        // For example, "Name: jungle, version 3".
        String info = String.format(Locale.getDefault(), "Name: %s, version %d", meta.mSysName, meta.version);
        mView.showPackInfo(info);
    }

    public void onSetView(PacksAdapterContract.View view) {
        mView = view;
    }

    int size() {
        return mPacks.size();
    }

    /**
     * Replaces the list as a whole on the main thread and reports load errors to Bugsnag.
     */
    public Disposable update() {
        return getPacks()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(strings -> {
                    mPacks.clear();
                    mPacks.addAll(strings);

                    // Sort in a predefined order
                    Collections.sort(mPacks, (o1, o2) -> {
                        // The arguments are swapped to give a descending sort. With jungle as o1
                        // (20) and lansatro.farm as o2 (19), compare(19, 20) < 0 puts jungle first.
                        // The sort is stable, so packs without a weight keep their query order.
                        int score1 = mPacksWeights.containsKey(o2)? mPacksWeights.get(o2) : Integer.MIN_VALUE;
                        int score2 = mPacksWeights.containsKey(o1)? mPacksWeights.get(o1) : Integer.MIN_VALUE;
                        return Integer.compare(score1, score2);
                    });

                    // Added after sorting, so it is always the last entry whatever its weight.
                    mPacks.add("~userpack");

                    if (mView != null) {
                        mView.notifyDataChanged();
                    }
                }, Bugsnag::notify);
    }
}
