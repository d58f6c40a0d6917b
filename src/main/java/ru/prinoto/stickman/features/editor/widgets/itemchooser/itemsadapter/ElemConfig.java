/*
 * Row whose click asks the chooser for its config dialog; weight 4.
 */
package ru.prinoto.stickman.features.editor.widgets.itemchooser.itemsadapter;

class ElemConfig extends ListElement {
    ElemConfig() {
        mWeight = 4;
    }
}
