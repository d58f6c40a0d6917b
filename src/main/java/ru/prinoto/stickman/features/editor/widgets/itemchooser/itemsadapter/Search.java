/*
 * Row whose click asks the chooser for the search dialog; weight 5.
 */
package ru.prinoto.stickman.features.editor.widgets.itemchooser.itemsadapter;

class Search extends ListElement {
    Search() {
        mWeight = 5;
    }
}
