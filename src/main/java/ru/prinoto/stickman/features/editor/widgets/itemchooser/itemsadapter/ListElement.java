package ru.prinoto.stickman.features.editor.widgets.itemchooser.itemsadapter;

import javax.annotation.Nonnull;

/**
 * One entry of the items list. Entries are sorted by weight, heavier ones sink to the end of the
 * list; entries of equal weight keep their order.
 */
abstract class ListElement implements Comparable<ListElement> {

    int mWeight = 0;

    @Override
    public int compareTo(@Nonnull ListElement other) {
        return Integer.compare(mWeight, other.mWeight);
    }
}
