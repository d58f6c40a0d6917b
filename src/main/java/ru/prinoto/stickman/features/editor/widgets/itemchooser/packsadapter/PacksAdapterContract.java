/*
 * Callbacks the pack presenter uses to refresh the adapter and to report results.
 */
package ru.prinoto.stickman.features.editor.widgets.itemchooser.packsadapter;

public class PacksAdapterContract {

    public interface View {
        void notifyDataChanged();
        void onError();
        void onPackDeleted(String name, int version);
        void showPackInfo(String info);
    }

}
