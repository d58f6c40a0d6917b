/*
 * Pastes units onto a frame while keeping its names and arrange values consistent. The frame's
 * arrange values are first made strictly increasing. Copies of the pasted units are then
 * renumbered so their names do not collide with units already on the frame. Their arrange values
 * are merged with the frame's by ArrangeValuesResolver, and only then are they added. When a unit
 * is renamed, units attached to it are pointed at the new name.
 */
package ru.prinoto.stickman.units.clip;

import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.BiMap;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

import ru.prinoto.stickman.units.ArrangeValuesResolver;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.SlavesRegistry;
import ru.prinoto.stickman.units.Unit;

public class UnitPaster {

    private static final String TAG = "StructureUtils";

    private static final Ordering<Unit> sOrdering = Ordering.from(new Unit.ArrangeComparator());

    /**
     * True if any frame was renumbered. The transformed list is built in full before it is checked,
     * so every frame is visited.
     */
    public static boolean ensureArrangeValuesAreUnique(@Nonnull Collection<Frame> frames) {
        return FluentIterable.from(frames)
                .transform(f -> ensureArrangeValuesAreUnique(f))
                .toList()
                .contains(true);
    }

    private static boolean ensureArrangeValuesAreUnique(@Nonnull Frame destination) {
        // isStrictlyOrdered checks the units in the frame's own order, so a conflict means either
        // a repeated arrange value or units listed out of order.
        if (hasArrangeConflict(destination.getUnits())) {
            int val = 0;
            // Renumbers from 0 in sorted order, so arranges 2, 2, 5 become 0, 1, 2; tied units
            // keep their list order because the sort is stable.
            for (Unit unit : sOrdering.sortedCopy(destination.getUnits())) {
                unit.setArrange(val++);
            }
            return true;
        }

        return false;
    }

    public static boolean hasArrangeConflict(@Nonnull Collection<Unit> structure) {
        return !sOrdering.isStrictlyOrdered(structure);
    }

    public static Collection<Unit> pasteOnFrame(@Nonnull Collection<Unit> unitsToPaste, @Nonnull Frame destination) {
        ensureArrangeValuesAreUnique(destination);
        // The units added to the frame are the ones updateNumbers builds with Unit::copy, so
        // callers should use the returned collection rather than their input.
        Collection<Unit> updated = updateNumbers(unitsToPaste, destination);
        Collection<Unit> assumedPasted = resolveArrange(updated, destination);
        for (Unit unit : assumedPasted) {
            // TODO remove if there is already a unit with exactly the same name
            destination.addUnit(unit);
        }

        return assumedPasted;
    }

    private static Collection<Unit> resolveArrange(@Nonnull Collection<Unit> unitsToPaste, @Nonnull Frame destination) {

        // Both sides are expressed as name-to-arrange maps, and the resolved map is written back
        // onto the pasted units.
        BiMap<String, Integer> arranges = ArrangeValuesResolver.valuesFrom(destination);
        BiMap<String, Integer> arranges2 = ArrangeValuesResolver.valuesFrom(unitsToPaste);
        BiMap<String, Integer> resolved = ArrangeValuesResolver.resolvePasted(arranges, arranges2);
        ArrangeValuesResolver.setValuesOn(unitsToPaste, resolved);

        return unitsToPaste;
    }

    private static Collection<Unit> updateNumbers(@Nonnull Collection<Unit> unitsToPaste, @Nonnull Frame destination) {
        Collection<Unit> copy = Inbetweener.deepCopy(unitsToPaste);
        new SlavesRegistry().populate(copy);
        Collection<Unit> resolved = new LinkedList<>();
        // Units are renumbered in slave-degree order, and each one is checked against the frame
        // and against the units renamed before it.
        for (Unit unit : SlavesRegistry.fromUnits(copy).sortedBySlaveDegree(copy)) {
            int preferred = unit.getNumber();
            int number = destination.getNumberForInsertingItem(unit.getName());
            // The units renumbered before this one are not on the frame yet, so their numbers are
            // passed over too.
            for (Unit pasted : resolved) {
                if (StringUtils.equals(SceneHelper.removeNumber(pasted.getName()), SceneHelper.removeNumber(unit.getName()))) {
                    number = Math.max(number, pasted.getNumber() + 1);
                }
            }
            if (preferred != number) {
                // Matches against the unit's current name, so the attached units must be collected
                // before setNumber renames it.
                Predicate<Unit> queryAttachedTo = input -> StringUtils.equals(unit.getName(), input.getBasePoint().mAttachedUnitName);
                List<Unit> master = FluentIterable.from(copy).filter(queryAttachedTo).toList();
               String newName = unit.setNumber(number);
                Log.d(TAG, preferred + " -> " + number);
                // Points every unit attached to the old name at the new one, which keeps the
                // attachments inside the pasted group intact.
                for (Unit unit1 : master) {
                    unit1.getBasePoint().mAttachedUnitName = newName;
                }
            }
            resolved.add(unit);
        }
        return resolved;
    }

}
