package ru.prinoto.stickman.features.editor.widgets.itemchooser.itemsadapter;

/**
 * List entry drawn with view type 4, always first. mBackToPacks true leads back to the pack list,
 * false back from a dir to the pack contents.
 */
class Navigate extends ListElement {

    final boolean mBackToPacks;

    Navigate(boolean backToPacks) {
        mBackToPacks = backToPacks;
        mWeight = 0;
    }
}
