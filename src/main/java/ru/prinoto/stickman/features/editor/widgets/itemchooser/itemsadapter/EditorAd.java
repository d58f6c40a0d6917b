/*
 * Row whose click opens the item editor; it carries weight 6.
 */
package ru.prinoto.stickman.features.editor.widgets.itemchooser.itemsadapter;

class EditorAd extends ListElement {
    EditorAd() {
        mWeight = 6;
    }
}
