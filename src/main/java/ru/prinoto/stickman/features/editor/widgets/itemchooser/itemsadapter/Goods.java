/*
 * Keeps the ordered list of elements the item chooser shows and rebuilds it from a manifest query,
 * a search result, or one dir already in the list. Query loads run asynchronously. On the main
 * thread they replace the list with visible pack content plus service entries, sort it, then run
 * an optional callback. The last query is stored for fromLastQuery and reQuery to replay, and
 * fromSearch clears it. setDir reads dirs from the current list, so it must run after that list is
 * rebuilt.
 */
package ru.prinoto.stickman.features.editor.widgets.itemchooser.itemsadapter;

import android.net.Uri;
import android.util.Log;

import com.google.common.collect.FluentIterable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ru.prinoto.stickman.units.manifest.Dir;
import ru.prinoto.stickman.units.manifest.IItem;
import ru.prinoto.stickman.units.manifest.Item;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.units.manifest.Query;

/**
 * Current set of all items and dirs the adapter contains.
 * Can be updated and sorted 
 */
public class Goods {
    
    private static final String TAG = "goods";

    /**
     * The single list the adapter reads by position; getElements hands it out and loads fill it in
     * place, so it is never reassigned.
     */
    private List<ListElement> mElements = new LinkedList<>(); 

    /**
     * Query that replays use; null before the first query and after a search.
     */
    private Query mLastQuery;
    
    /**
     * Navigate, Search and ElemConfig come with every query. A user-defined pack query stops
     * there; others also get EditorAd and, for either of two keys, an AuthorAd. The sort in
     * fromQuery sets their positions.
     */
    private void addServiceElements(Collection<ListElement> target, Query query) {
        target.add(new Navigate(true));
        target.add(new Search());
        target.add(new ElemConfig());

        if (query.isUserDefinedPack()) {
            return;
        }

        target.add(new EditorAd());
        if (shouldShowAuthorAds(query)) {
            target.add(new AuthorAd(Uri.parse("https://community.example/official")));
        }
    }

    private boolean nonNull(Object o) {
        return o != null;
    }

    private boolean shouldShowAuthorAds(Query query) {
        return query.contains("vk.gr1") || query.contains("vk.gr2");
    }

    /**
     * An Item that is read-only or hidden is dropped; every other IItem passes.
     */
    private boolean visible(IItem i) {
        if (i instanceof Item) {
            Item item = (Item)i;
            if (item.mReadOnly || item.mHidden) {
                return false;
            }
        }
        return true;
    }

    /**
     * Read-only or hidden Items yield null for the nonNull filter, and unknown IItem types throw.
     * In the Rx chain visible runs first, so map never meets the null case.
     */
    private ListElement wrap(IItem i) {
        if (i instanceof Dir) {
            return new ElemDir((Dir) i);
        } else if (i instanceof Item) {
            Item item = (Item)i;
            if (item.mReadOnly || item.mHidden) {
                return null;
            }
            return new ElemItem(item);
        } else {
            throw new IllegalArgumentException(i.toString());
        }
    }

    
    Navigate findNavigationButton() {
        for (ListElement e : getElements()) {
            if (e instanceof Navigate) {
                return (Navigate) e;
            }
        }

        return null;
    }

    /**
     * Clears the list and repeats the last query, if any.
     */
    void fromLastQuery(@Nullable Runnable afterWork) {
        // Cleared before the null check, so with no stored query afterWork sees an empty list.
        mElements.clear();
        if (mLastQuery == null) {
            if (afterWork != null) {
                afterWork.run();
            }
            return;
        }
        fromQuery(mLastQuery, afterWork);
    }

    /**
     * Reset list contents with values from manifest.
     * Then sorts them.
     * @param query
     * @param afterWork
     * @return disposable to dispose when needed
     */
    Disposable fromQuery(@Nonnull Query query, @Nullable Runnable afterWork) {
        mLastQuery = new Query(query);

        // The old list stays until packs arrive. doOnSuccess clears it on the main thread, then
        // pack content is filtered, wrapped and collected into mElements itself, so the success
        // handler's items is that same list. Failures are only logged and afterWork is skipped.
        return Manifest.getInstance()
                .queryPacks(query)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(packs -> mElements.clear())
                .flattenAsObservable(packs -> packs)
                .flatMap(pack -> Observable.fromIterable(pack.mContent))
                .filter(this::visible)
                .map(this::wrap)
                .filter(this::nonNull)
                .collectInto(mElements, List::add)
                .subscribe(
                        items -> {
                            addServiceElements(items, query);
                            Collections.sort(items);
                            if (afterWork != null) {
                                afterWork.run();
                            }
                        },
                        throwable -> Log.e(TAG, "Failed to load packs", throwable));
    }


    /**
     * Runs synchronously, as nothing moves the chain to another scheduler, so the list is complete
     * on return and dispose only releases a finished subscription. With mLastQuery null a later
     * reQuery returns false.
     */
    void fromSearch(Collection<Item> items) {
        mLastQuery = null;
        mElements.clear();
        Observable.fromIterable(items)
                .map(ElemItem::new)
                .collectInto(mElements, List::add)
                .subscribe(wrapped -> {
                    // Search results get no ElemConfig entry.
                    wrapped.add(new Navigate(true));
                    wrapped.add(new EditorAd());
                    wrapped.add(new Search());
                    Collections.sort(wrapped);
                }).dispose();
    }

    /**
     * Get element by position
     */
    public ListElement get(int pos) {
        return mElements.get(pos);
    }

    /**
     * All elements
     */
    public List<ListElement> getElements() {
        return mElements;
    }

    @Nullable
    Query getLastQuery() {
        return mLastQuery;
    }

    /**
     * Returns false and leaves the list alone when there is nothing to replay.
     */
    boolean reQuery(@Nullable Runnable afterWork) {
        if (mLastQuery == null || mLastQuery.isEmpty()) {
            return false;
        }
        fromQuery(mLastQuery, afterWork);
        return true;
    }

    /**
     * Replaces the list with the visible contents of the named dir.
     */
    public void setDir(String dirName, @Nullable Runnable afterWork) {
        // Copied because the list is cleared before its dirs are read. The items of every ElemDir
        // with a matching name are filtered and wrapped like query content, and a Navigate(false)
        // is added; with no match only that Navigate remains.
        List<ListElement> lcopy = new LinkedList<>(mElements);
        mElements.clear();

        Collection<ListElement> items = FluentIterable.from(lcopy)
                .filter(i -> i instanceof ElemDir)
                .transform(i -> ((ElemDir) i).mDir)
                .filter(i -> dirName.equals(i.mDirName))
                .transformAndConcat(i -> FluentIterable.from(i.mItems))

                .filter(this::visible)

                .transform(this::wrap)
                .filter(this::nonNull)
                .append(new Navigate(false))
                .toList();

        mElements.addAll(items);

        Collections.sort(mElements);
        if (afterWork != null) {
            afterWork.run();
        }
    }
    
    public int size() {
        return mElements.size();
    }

}
