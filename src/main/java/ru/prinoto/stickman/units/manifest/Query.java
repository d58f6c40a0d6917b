/*
 * A set of pack names that a pack query asks for. Setting a non-empty list also adds the common
 * and custom item packs, unless the user-defined pack is among the names. An empty list leaves the
 * set empty.
 */
package ru.prinoto.stickman.units.manifest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Query {

    private Set<String> mRequestedPacks = new HashSet<>();

    public Query(Query query) {
        // Copies the names as they are; the default packs are not added again.
        mRequestedPacks.addAll(query.mRequestedPacks);
    }

    public Query(String... packNames) {
        setPacks(packNames);
    }

    /**
     * just clear the list
     */
    public void clear() {
        mRequestedPacks.clear();
    }

    public boolean contains(String packName) {
        return mRequestedPacks.contains(packName);
    }

    public Set<String> getRequestedPacks() {
        // Returns the internal set, so changes to it change this query.
        return mRequestedPacks;
    }

    public boolean isEmpty() {
        return mRequestedPacks.isEmpty();
    }

    public boolean isUserDefinedPack() {
        return mRequestedPacks.contains(Manifest.PACK_USER_DEFINED);
    }

    public void setPacks(String... packNames) {

        clear();

        if (packNames.length > 0) {
            mRequestedPacks.addAll(Arrays.asList(packNames));

            // setPacks("forest") gives {"forest", "common", "@"}, while setPacks("~userpack")
            // stays {"~userpack"}.
            if (!isUserDefinedPack()) {
                mRequestedPacks.add(Manifest.PACK_COMMON);
                mRequestedPacks.add(Manifest.PACK_CUSTOM_ITEMS);
            }
        }
    }

    public static Query empty() {
        // Resolves to the varargs constructor with no names, so the set is empty.
        return new Query();
    }
}
