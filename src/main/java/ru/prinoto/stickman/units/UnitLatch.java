package ru.prinoto.stickman.units;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Describes what item is now being 'selected' by user.
 * Mostly it means, that it is now highlighted and can be manipulated.
 * TODO maybe weak-link units
 * Only a name is kept here.
 */
public class UnitLatch {
    /**
     * null or "" both mean nothing is selected.
     */
    @Nullable
    private String mLatchedOn;

    /**
     * Reset this unit - nothing is selected now
     */
    public UnitLatch clear() {
        mLatchedOn = null;
        return this;
    }

    public Optional<String> getName() {
        return Optional.fromNullable(mLatchedOn);
    }

    /**
     * Something is being selected
     */
    public boolean has() {
        return !Strings.isNullOrEmpty(mLatchedOn);
    }

    /**
     * Selected exactly this item
     */
    public boolean is(@Nonnull String unitName) {
        // Does not call has(). With nothing latched it is false, because equals(null) is false.
        return unitName.equals(mLatchedOn);
    }

    /**
     * Selected exactly this item
     */
    public boolean is(@Nonnull Unit unit) {
        return has() && unit.getName().equals(mLatchedOn);
    }

    /**
     * Current latched unit and the passed one has a common ancestor,
     * i.e. they belong to one big item.
     */
    public boolean isConnectedToLatched(@Nonnull Frame frame, @Nonnull Unit unit) {
        if (!has()) {
            return false;
        }

        // True when the latched name is among the units of the structure that frame.structureOf
        // returns for this unit.
        return
                Iterables.tryFind(frame.structureOf(unit),
                        u -> mLatchedOn.equals(u.getName())).isPresent();
    }

    public UnitLatch latchOn(String name) {
        mLatchedOn = name;
        return this;
    }

    @Override
    public String toString() {
        return getName().isPresent() ? getName().get() : "<empty unit selection>";
    }
}
