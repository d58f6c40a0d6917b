/*
 * Callbacks the presenter uses to make the adapter open links, open the item editor or refresh.
 */
package ru.prinoto.stickman.features.editor.widgets.itemchooser.itemsadapter;

import android.net.Uri;

public class ItemsAdapterContract {

    public interface View {
        void launchAuthorAd(Uri uri);
        void launchItemEditor();
        void notifyDataChanged();
    }
}
