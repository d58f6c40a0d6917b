/*
 * Toggles and queries one unit latch for the units panel. A long press latches a unit, or clears
 * the latch if the unit already belongs to the latched structure. Selecting a unit outside that
 * structure drops the latch. Membership is found by resolving the name in the given frame and
 * testing each unit of its structure against the latch.
 */
package ru.prinoto.stickman.features.editor.widgets.presentunits;

import com.google.common.base.Optional;
import com.google.common.collect.Iterables;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnitLatch;

public class LatchUseCase {

  private UnitLatch mUnitLatch;

  public LatchUseCase(UnitLatch l) {
    mUnitLatch = l;
  }

  public boolean flipLatchOnUnit(@Nonnull String unitName, @Nonnull Frame frame) {
    if (isInLatchedStructure(unitName, frame)) {
      mUnitLatch.clear();
      return false;
    }
    else {
      mUnitLatch.latchOn(unitName);
      return true;
    }
  }

  public boolean hasLatch() {
    return mUnitLatch.has();
  }

  public boolean isInLatchedStructure(@Nonnull String unitName, @Nonnull Frame frame) {
    Optional<Unit> unit = frame.findUnitByExactName(unitName);
    // An unknown name counts as outside any latched structure, so flipping on it latches that name
    // and selecting it clears an existing latch.
    if (!unit.isPresent()) {
      return false;
    }
    return Iterables.any(frame.structureOf(unit.get()), mUnitLatch::is);
  }

  public void onUnitSelected(@Nonnull String unitName, @Nonnull Frame frame) {
    if (hasLatch() && !isInLatchedStructure(unitName, frame)) {
      mUnitLatch.clear();
    }
  }
}
