/*
 * Model-view-presenter contract for the item chooser screen. View is what the presenter drives:
 * switching lists, opening dialogs and reporting results. Presenter owns two sub-presenters, one
 * for the items list and one for the packs list. onSetView attaches the screen view together with
 * both adapter views. The add methods return a Disposable so the caller can track the work.
 */
package ru.prinoto.stickman.features.editor.widgets.itemchooser;

import io.reactivex.disposables.Disposable;

import java.util.Collection;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.features.editor.widgets.itemchooser.itemsadapter.ItemsAdapterContract;
import ru.prinoto.stickman.features.editor.widgets.itemchooser.itemsadapter.ItemsAdapterPresenter;
import ru.prinoto.stickman.features.editor.widgets.itemchooser.packsadapter.PacksAdapterContract;
import ru.prinoto.stickman.features.editor.widgets.itemchooser.packsadapter.PacksAdapterPresenter;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.manifest.Item;

public class ItemChooserContract {

    /**
     * Callbacks the presenter uses to change the screen or report the result of an add.
     */
    public interface View {
        void showSearchDialog();
        void showConfigDialog();
        void showItemsList();
        void showPacksList();
        void purchase();
        void showAddItemOnRangeDialog(Item item);
        void update();
        void onItemAdded(Item item);
        void onError(Throwable throwable);
    }

    public interface Presenter {

        Disposable addItem(@Nonnull Item item);
        /**
         * Adds the item on the given frames rather than the current selection.
         */
        Disposable addItemOnFrames(@Nonnull Item item, Collection<Frame> frames);

        PacksAdapterPresenter getPacksPresenter();

        ItemsAdapterPresenter getItemsPresenter();

        void onSearchDialogRequired();

        void onConfigDialogRequired();

        void onItemListRequired();

        void onPackClicked(String packName);

        void onPackListRequired();

        void update();

        View getView();

        void onAddItemOnRangeClicked(Item item);

        Scene getScene();

        void onUpdateView();

        /**
         * Binds the screen view and both list views in one call, so the presenter can decide at
         * once which list to show.
         */
        void onSetView(View view,
                       ItemsAdapterContract.View itemsView,
                       PacksAdapterContract.View packsView);
    }
}
