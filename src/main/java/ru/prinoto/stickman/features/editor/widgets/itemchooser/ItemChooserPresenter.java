/*
 * Presenter for the item chooser that connects the fragment's view to the items and packs
 * sub-presenters. The scene is looked up from SceneManager on each use, so it always reflects the
 * current scene. mView is null between onClearViews and onSetView, and most callbacks check for
 * null before touching it. Adding an item commits an undo snapshot, then places the item at the
 * scene centre on the target frames and reports success or error to the view.
 */
package ru.prinoto.stickman.features.editor.widgets.itemchooser;

import android.graphics.PointF;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.Collection;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.features.editor.widgets.itemchooser.itemsadapter.ItemsAdapterContract;
import ru.prinoto.stickman.features.editor.widgets.itemchooser.itemsadapter.ItemsAdapterPresenter;
import ru.prinoto.stickman.features.editor.widgets.itemchooser.packsadapter.PacksAdapterContract;
import ru.prinoto.stickman.features.editor.widgets.itemchooser.packsadapter.PacksAdapterPresenter;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneUndoManager;
import ru.prinoto.stickman.units.manifest.Item;
import ru.prinoto.stickman.units.manifest.Query;

public class ItemChooserPresenter implements ItemChooserContract.Presenter {

    private ItemChooserContract.View mView;

    private ItemsAdapterPresenter mItemsPresenter = new ItemsAdapterPresenter(this);
    private PacksAdapterPresenter mPacksPresenter = new PacksAdapterPresenter(this);

    ItemChooserPresenter() {

    }

    @Override
    public Disposable addItem(@Nonnull Item item) {
        // Uses the frames of the scene's current selection.
        return addItemOnFrames(item, getScene().selectedRange().frames());
    }

    @Override
    public Disposable addItemOnFrames(@Nonnull Item item, Collection<Frame> frames) {
        // When a view is attached, an unavailable item opens the purchase flow instead of being
        // added, and an already-finished Disposable is returned.
        if (!item.isAvailable() && mView != null) {
            mView.purchase();
            return Disposables.empty();
        } else {
            // The undo snapshot is taken before the scene is changed, so the add can be undone.
            getScene().getUndoManager().commit(SceneUndoManager.WHAT.SELECTION);

            // The item is centred in the scene: for an 800 by 600 scene it is placed at (400,
            // 300).
            Completable completable = Completable.fromAction(
                        () -> getScene().instantiateItemOnFrames(
                                item,
                                new PointF(
                                        getScene().mSize.w / 2f,
                                        getScene().mSize.h / 2f),
                                frames));

            // fromAction has no scheduler here, so the add runs on the subscribing thread before
            // subscribe returns.
            return completable.subscribe(
                    () -> {
                        if (mView != null) {
                            mView.onItemAdded(item);
                        }
                    },
                    e -> {
                        if (mView != null) {
                            mView.onError(e);
                        }
                    });
        }
    }

    @Override
    public ItemsAdapterPresenter getItemsPresenter() {
        return mItemsPresenter;
    }

    @Override
    public PacksAdapterPresenter getPacksPresenter() {
        return mPacksPresenter;
    }

    @Override
    public Scene getScene() {
        return SceneManager.getInstance().getCurrentScene();
    }

    @Override
    public ItemChooserContract.View getView() {
        return mView;
    }

    @Override
    public void onAddItemOnRangeClicked(Item item) {
        // The range dialog is offered only when the scene has more than one frame.
        if (getScene().getFramesNumber() > 1) {
            getView().showAddItemOnRangeDialog(item);
        }
    }

    /**
     * Called from the fragment's onStop, detaching both sub-presenters as well.
     */
    void onClearViews() {
        mView = null;
        mItemsPresenter.onClearView();
        mPacksPresenter.onClearView();
    }

    @Override
    public void onConfigDialogRequired() {
        if (mView != null) {
            mView.showConfigDialog();
        }
    }

    @Override
    public void onItemListRequired() {
        if (mView != null) {
            mView.showItemsList();
        }
    }

    @Override
    public void onPackClicked(String packName) {
        // The items list is shown only after the pack query's completion callback runs.
        getItemsPresenter().query(new Query(packName),
                () -> {
                    if (mView != null) {
                        mView.showItemsList();
                    }
                });
    }

    @Override
    public void onPackListRequired() {
        if (mView != null) {
            mView.showPacksList();
        }
    }

    @Override
    public void onSearchDialogRequired() {
        if (mView != null) {
            mView.showSearchDialog();
        }
    }

    @Override
    public void onSetView(
            ItemChooserContract.View view,
            ItemsAdapterContract.View itemsView,
            PacksAdapterContract.View packsView) {
        mView = view;

        mItemsPresenter.onSetView(itemsView);
        mPacksPresenter.onSetView(packsView);

        // When the items presenter reports true, the items list is shown; otherwise the packs list
        // is shown and refreshed.
        if (getItemsPresenter().updateQueriedItems()) {
            if (mView != null) {
                mView.showItemsList();
            }
        } else {
            if (mView != null) {
                mView.showPacksList();
            }
            getPacksPresenter().update();
        }
    }

    @Override
    public void onUpdateView() {
        if (mView != null) {
            mView.update();
        }
    }

    public void query(Query query) {
        // An empty query falls back to the packs list; otherwise the items list is switched in
        // before the query runs.
        if (query.isEmpty()) {
            onPackListRequired();
        } else {
            onItemListRequired();
            getItemsPresenter().query(query);
        }
    }

    @Override
    public void update() {
        // Refreshes both lists' data.
        mItemsPresenter.updateQueriedItems();
        mPacksPresenter.update();
    }
}
