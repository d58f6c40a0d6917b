/*
 * Inserts a batch of units into a frame one at a time, walking a copy of the batch sorted by
 * SlavesRegistry.SlaveryComparator. Before each insert the frame chooses the unit's number. When
 * that number differs from the unit's own, units in the same batch whose base point is attached to
 * the old name are pointed at the new name. Units already in the frame are not rewired.
 */
package ru.prinoto.stickman.units.clip;

import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.SlavesRegistry;
import ru.prinoto.stickman.units.Unit;

public class StructureUtils {

    private static final String TAG = "StructureUtils";

    /**
     * Adds the units to the frame, renumbering those whose number is taken
     * and re-attaching their slaves to the new name.
     */
    static void addStructureUpdatingNumbers(List<Unit> units, Frame frame) {

        List<Unit> sorted = FluentIterable.from(units).toSortedList(new SlavesRegistry.SlaveryComparator());

        for (Unit unit : sorted) {
            int curNumber = unit.getNumber();
            int newNumber = frame.getNumberForInsertingItem(unit.getName());

            if (curNumber != newNumber) {
                Predicate<Unit> pred = (other) -> StringUtils.equals(unit.getName(), other.getBasePoint().mAttachedUnitName );
                // Slaves must be collected before setNumber below, because the predicate compares
                // against the unit's current name, which setNumber replaces. The search scans the
                // unsorted input list, not the sorted copy.
                List<Unit> slave = FluentIterable.from(units).filter(pred).toList();

                String newName = unit.setNumber(newNumber);
                Log.d(TAG, curNumber + " -> " + newNumber);
                for (Unit slaveUnit : slave) {
                    slaveUnit.getBasePoint().mAttachedUnitName = newName;
                }
            }

            // The unit is added only after its number and its slaves' links are settled, in both
            // the renumbered and the unchanged case.
            frame.addUnit(unit, false);
        }

    }
}
