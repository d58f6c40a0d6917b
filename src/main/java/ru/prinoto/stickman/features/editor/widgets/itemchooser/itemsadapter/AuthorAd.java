package ru.prinoto.stickman.features.editor.widgets.itemchooser.itemsadapter;

import android.net.Uri;

/**
 * List entry drawn with view type 5, last in the list; a click opens the author's page.
 */
class AuthorAd extends ListElement {

    final Uri mUri;

    AuthorAd(Uri uri) {
        mUri = uri;
        mWeight = 7;
    }
}
