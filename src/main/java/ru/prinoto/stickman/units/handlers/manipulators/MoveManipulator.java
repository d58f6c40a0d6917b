package ru.prinoto.stickman.units.handlers.manipulators;

import ru.prinoto.stickman.units.Unit;

public class MoveManipulator {

    /**
     * Move the unit in every selected frame by the offset, with its slaves. Enslaved units stay on
     * their master points.
     */
    public void moveBy(Unit unit, float dx, float dy) {
        unit.getScene().selectedRange()
                .apply(unit.getName(), selected -> {
                    if (!selected.isEnslaved()) {
                        selected.mState.shiftBy(dx, dy, true);
                    }
                });
    }
}
