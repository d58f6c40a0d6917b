/*
 * A plain holder with public mutable fields for the name and the items; for example, toString
 * gives "Dir[hats], 3 items".
 */
package ru.prinoto.stickman.units.manifest;

import java.util.LinkedList;
import java.util.List;

/**
 * A named folder of items inside a pack
 */
public class Dir implements IItem {

    public String mDirName = "";

    public List<Item> mItems = new LinkedList<Item>();

    public Dir(String name) {
        mDirName = name;
    }

    @Override
    public String toString() {
        return "Dir[" + mDirName + "], " + mItems.size() + " items";
    }
}
