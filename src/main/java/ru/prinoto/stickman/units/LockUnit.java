/*
 * Holds the name of at most one unit that is locked on. lockOn and clear return the same object so
 * calls can be chained.
 */
package ru.prinoto.stickman.units;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.common.base.Optional;

public class LockUnit {

    @Nullable
    private String mLockedOn;

    public boolean has() {
        // An empty name counts as no lock, the same as null.
        return !TextUtils.isEmpty(mLockedOn);
    }

    public boolean isLockedOn(String name) {
        // With no lock this returns false for any non-null name.
        return name.equals(mLockedOn);
    }

    public LockUnit lockOn(String name) {
        mLockedOn = name;
        return this;
    }

    public Optional<String> getName() {
        return Optional.fromNullable(mLockedOn);
    }

    public LockUnit clear() {
        mLockedOn = null;
        return this;
    }

    @Override
    public String toString() {
        return getName().isPresent() ? getName().get() : "<empty unit selection>";
    }
}
