/*
 * Checked exception carrying the set of missing pack names, stored as given.
 */
package ru.prinoto.stickman.units.scene;

import java.util.Set;

public class MissingPackException extends Exception {

    public Set<String> mMissedPacks;

    public MissingPackException(Set<String> missed) {
        mMissedPacks = missed;
    }
}
