/*
 * Sits between the adapter, the Goods list it owns and the chooser presenter. The adapter reads
 * positions and counts here and reports clicks. Each handler either hands the action to the
 * chooser or rebuilds Goods and then calls updateView, which informs the chooser and, while a view
 * is attached, refreshes the adapter. Asynchronous reloads call updateView from their completion
 * callback on the main thread. The view is attached with onSetView and detached with onClearView.
 */
package ru.prinoto.stickman.features.editor.widgets.itemchooser.itemsadapter;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.Collection;

import javax.annotation.Nullable;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.features.editor.widgets.itemchooser.ItemChooserContract;
import ru.prinoto.stickman.units.manifest.Dir;
import ru.prinoto.stickman.units.manifest.Item;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.units.manifest.Query;
import ru.prinoto.stickman.units.manifest.pack.UserDefinedPack;

public class ItemsAdapterPresenter {

    private static final String TAG = "ItemsAdapterPresenter";


    private Goods mGoods = new Goods();

    private ItemChooserContract.Presenter mChooserPresenter;

    private ItemsAdapterContract.View mView;

    /**
     * Holds the subscriptions of delete requests.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();

    public ItemsAdapterPresenter(ItemChooserContract.Presenter chooserPresenter) {
        mChooserPresenter = chooserPresenter;
    }

    /**
     * Refreshes after the async reload completes; returns false, with nothing refreshed, when
     * Goods has no query to replay.
     */
    private boolean reQuery() {
        return mGoods.reQuery(() -> updateView());
    }


    /**
     * fromSearch fills the list synchronously, so the refresh right after sees the results.
     */
    private void setSearchResult(Collection<Item> items) {
        mGoods.fromSearch(items);
        updateView();
    }

    /**
     * The chooser is told first; the adapter refresh is skipped while no view is attached.
     */
    private void updateView() {
        mChooserPresenter.onUpdateView();
        if (mView != null) {
            mView.notifyDataChanged();
        }
    }

    ListElement get(int position) {
        return mGoods.get(position);
    }

    @Nullable
    public Query getLastQuery() {
        return mGoods.getLastQuery();
    }

    void onAddOnRangeClicked(Item item) {
        mChooserPresenter.onAddItemOnRangeClicked(item);
    }

    void onAddToUDFClicked(Item item) {
        UserDefinedPack.addItemToUDF(item.makeFullName());
    }

    public void onApplyClipClicked(Item item) {
    }

    void onAuthorAdClicked(Uri uri) {
        if (mView != null) {
            mView.launchAuthorAd(uri);
        }
    }

    /**
     * A Navigate with mBackToPacks false is the one setDir adds, so the list is inside a dir and
     * reQuery rebuilds the query's top level. The immediate updateView redraws before that reload
     * ends, and the reload redraws again. With no Navigate, or one leading to packs, the chooser
     * shows the pack list. The press is always consumed.
     */
    public boolean onBackPressed() {
        Navigate nav = mGoods.findNavigationButton();
        if (nav != null && !nav.mBackToPacks) {
            reQuery();
            updateView();
        } else {
            mChooserPresenter.onPackListRequired();
        }
        return true;
    }

    public void onClearView() {
        mView = null;
    }

    void onConfigClicked() {
        mChooserPresenter.onConfigDialogRequired();
    }

    /**
     * Whether the current scene uses the item is passed to the manifest. After a successful
     * deletion the last query is replayed; a failure is only logged.
     */
    void onDeleteItemRequested(Item item) {
        boolean inUse = SceneManager.getInstance().getCurrentScene().isItemUsed(item.getFullName());
        Disposable d = Manifest.getInstance().requestDeletingItem(item, inUse)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        callback -> mGoods.reQuery(() -> updateView()),
                        err -> Log.e(TAG, "Cannot delete " + item.makeFullName())
                );
        mDisposables.add(d);
    }

    void onDirClicked(Dir dir) {
        setDir(dir.mDirName);
    }

    void onEditorAdClicked() {
        if (mView != null) {
            mView.launchItemEditor();
        }
    }

    Disposable onItemClicked(Item item) {
        return mChooserPresenter.addItem(item);
    }

    void onNavigateClicked(Navigate navElem) {
        if (navElem.mBackToPacks) {
            mChooserPresenter.onPackListRequired();
        } else {
            reQuery();
            updateView();
        }
    }

    /**
     * Rebuilds the list through query() so the removed item disappears and the view refreshes
     * after loading.
     */
    void onRemoveFromUDFClicked(Item item) {
        UserDefinedPack.removeItemFromUDF(item.makeFullName());
        query(new Query("~userpack"));
    }

    void onSearchClicked() {
        mChooserPresenter.onSearchDialogRequired();
    }

    public void onSearchQuery(String query) {
        // A blank string replays the last query, which does nothing after a search because a
        // search clears it. Anything else searches the manifest and shows the results on the main
        // thread.
        if (TextUtils.isEmpty(query.trim())) {
            reQuery();
        } else {
            Manifest.getInstance()
                    .search(query)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            (items) -> setSearchResult(items),
                            err -> Log.e(TAG, "Cannot search " + query, err)
                    );
        }
    }

    public void onSetView(ItemsAdapterContract.View view) {
        mView = view;
    }

    /**
     * Convenient shortcut to query the goods
     * @param query
     */
    public void query(Query query) {
        mGoods.fromQuery(query, () -> updateView());
    }

    /**
     * Convenient shortcut to query the goods
     * @param query
     */
    public void query(Query query, Runnable afterWork) {
        // The caller's afterWork replaces updateView, so any refresh is up to the caller.
        mGoods.fromQuery(query, afterWork);
    }

    void setDir(String dirName) {
        // setDir picks the dir from the current list, so the last query is replayed first to
        // restore its dirs. The named dir is picked once that load ends.
        mGoods.fromLastQuery(() -> mGoods.setDir(dirName, () -> updateView()));
    }

    int size() {
        return mGoods.size();
    }

    /**
     * Returns false when there is no stored, non-empty query to replay.
     */
    public boolean updateQueriedItems() {
        return reQuery();
    }


}
