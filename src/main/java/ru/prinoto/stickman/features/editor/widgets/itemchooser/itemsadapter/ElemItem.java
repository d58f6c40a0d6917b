package ru.prinoto.stickman.features.editor.widgets.itemchooser.itemsadapter;

import ru.prinoto.stickman.units.manifest.Item;

/**
 * List entry drawn with view type 0; a click adds the item to the scene.
 */
class ElemItem extends ListElement {

    final Item mItem;

    ElemItem(Item item) {
        mItem = item;
        mWeight = 2;
    }
}
