/*
 * Keeps the user-defined pack as a set of item full names in a preference string set and builds a
 * Pack named "~userpack" from it. Adding and removing read the stored set, change it and write it
 * back.
 */
package ru.prinoto.stickman.units.manifest.pack;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.lansatro.commons.utils.PrefUtils;

import java.util.Set;

import ru.prinoto.stickman.units.manifest.Item;
import ru.prinoto.stickman.units.manifest.Manifest;

public class UserDefinedPack {

    static private final String UDF_PREF = "user_defined_pack";

    /**
     * @param itemFullName  fullName of an item
     */
    public static void addItemToUDF(String itemFullName) {
        Set<String> udfItems = PrefUtils.getStringSet(UDF_PREF);
        udfItems.add(itemFullName);
        PrefUtils.writeStringSet(UDF_PREF, udfItems);
    }

    /**
     * @param itemFullName  fullName of an item
     */
    public static boolean isItemInUDF(String itemFullName) {
        Set<String> udfItems = PrefUtils.getStringSet(UDF_PREF);
        return udfItems.contains(itemFullName);
    }

    public static Pack make() {
        Set<String> udfItems = PrefUtils.getStringSet(UDF_PREF);
        // Names the manifest no longer resolves are removed from the set read here before the pack
        // is built. Read-only items are then left out of the pack but stay stored.
        Iterables.removeIf(udfItems, itemName -> {
            return Manifest.getInstance().findItemByFullName(itemName) == null;
        });

        // The custom flag makes the Translator read this pack's translation from the external
        // path.
        Pack udfPack = new Pack("~userpack", true);
        udfPack.add(FluentIterable.from(PrefUtils.getStringSet(UDF_PREF))
                .transform(Manifest.getInstance()::findItemByFullName)
                .filter(item -> !item.mReadOnly)
                .toArray(Item.class));

        return udfPack;
    }

    public static void removeItemFromUDF(String itemFullName) {
        Set<String> udfItems = PrefUtils.getStringSet(UDF_PREF);
        udfItems.remove(itemFullName);
        PrefUtils.writeStringSet(UDF_PREF, udfItems);
    }

}
