package ru.prinoto.stickman.units;

import javax.annotation.Nonnull;

/**
 * An operation applied to a unit, e.g. to the same-named unit on every selected frame.
 */
public interface IUnitOp {

    void apply(@Nonnull Unit unit);
}
