/*
 * Keeps the stacking ("arrange") positions of units unique when units are pasted into a frame or
 * when a frame's set of units changes. Positions are held as name-to-position BiMaps, so two units
 * cannot share a position without an exception. resolvePasted stacks pasted units above the
 * existing ones. resolvePermutated starts from a snapshot taken by sourceFrom and keeps the
 * snapshot positions of units that are still present, then fits new units into free slots below
 * the lowest kept position and puts the remaining ones above the highest. setValuesOn writes a
 * computed map back onto the units.
 */
package ru.prinoto.stickman.units;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.BiMap;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ArrangeValuesResolver {

    /**
     * Snapshot of name-to-position from the source frame. HashBiMap rejects two names with the
     * same position, so the constructor throws on duplicate positions.
     */
    private final BiMap<String, Integer> mSrc;

    public ArrangeValuesResolver(@Nonnull Map<String, Integer> aFromFrame) {
        mSrc = HashBiMap.create(aFromFrame);
    }

    public static boolean areArrangeValuesUnique(@Nonnull Collection<Unit> aUnits) {
        // True when no two units share a position, since the set of positions collapses
        // duplicates: positions 0, 3, 3 give a set size of 2 against 3 units, so false.
        return (aUnits.size() == FluentIterable.from(aUnits).transform(Unit :: getArrange).toSet().size());
    }

    /**
     * An empty collection yields 0 instead of the exception Ordering.max would throw;
     * getMinArrange does the same.
     */
    public static int getMaxArrange(@Nonnull Collection<Integer> aValues) {
        if (aValues.isEmpty()) {
            return 0;
        } else {
            return Ordering.natural().max(aValues);
        }
    }

    public static int getMinArrange(@Nonnull Collection<Integer> aValues) {
        if (aValues.isEmpty()) {
            return 0;
        } else {
            return Ordering.natural().min(aValues);
        }
    }

    public static void printResult(BiMap<String, Integer> result) {
        // Lists the positions in ascending order, each with the unit name found through the
        // inverse map.
        Iterable<Integer> positions = Ordering.natural().sortedCopy(result.values());
        for (int i : positions) {
            String s = String.format(Locale.getDefault(), "%d -> %s", i, result.inverse().get(i));
            System.out.println(s);
        }
    }

    /**
     * Places the pasted units, in their arrange order, above all existing ones.
     * @param aKey existing unit names mapped to arrange positions
     * @param aVal pasted unit names mapped to arrange positions
     */
    public static BiMap<String, Integer> resolvePasted(@Nonnull BiMap<String, Integer> aKey,
                                                       @Nonnull BiMap<String, Integer> aVal) {

        // A name in both maps throws IllegalStateException; the pasted units must have been
        // renamed first.
        Preconditions.checkState(Sets.intersection(aKey.keySet(), aVal.keySet()).isEmpty());

        int max = 0;
        if (aKey.isEmpty()) {
            max = 0;
        } else {
            // Pasted units start one above the highest existing position; when nothing exists they
            // start at 0.
            max = getMaxArrange(aKey.values()) + 1;
        }

        BiMap<String, Integer> result = HashBiMap.create(aKey);
        // Pasted units keep their relative order. With existing {a:0, b:2} and pasted {x:5, y:1},
        // max is 3, so y gets 3 and x gets 4.
        for (int v : Ordering.natural().sortedCopy(aVal.values())) { // order by arrange
            result.put(aVal.inverse().get(v), max++);
        }

        return result;
    }

    public static BiMap<String, Integer> resolvePasted(@Nonnull Frame aKey,
                                                       @Nonnull Collection<Unit> aVal) {
        // Both sides go through valuesFrom, so duplicate positions inside either one throw before
        // resolving.
        return resolvePasted(valuesFrom(aKey), valuesFrom(aVal));
    }

    public static void setValuesOn(@Nonnull Collection<Unit> aDest,
                                                   @Nonnull Map<String, Integer> aValues) {

        // Each entry is a linear search over aDest. Names with no matching unit are skipped, and
        // when two units share a name only the first is updated.
        for (Map.Entry<String, Integer> entry : aValues.entrySet()) {
            Optional<Unit> unit = FluentIterable.from(aDest).firstMatch(new Predicate<Unit>() {
                @Override
                public boolean apply(@Nullable Unit input) {
                    return input.getName().equals(entry.getKey());
                }
            });

            if (unit.isPresent()) {
                unit.get().setArrange(entry.getValue());
            }
        }
    }

    public static void setValuesOn(@Nonnull Frame aDest,
                                                   @Nonnull Map<String, Integer> aValues) {
        setValuesOn(aDest.getUnits(), aValues);
    }

    /**
     * Returns an ArrangeValuesResolver that can be later used
     * to "paste" the values back.
     */
    public static ArrangeValuesResolver sourceFrom(@Nonnull Frame aFrom) {
        // Unlike valuesFrom there is no uniqueness check: putting a second unit with an already
        // used position makes the BiMap throw IllegalArgumentException.
        BiMap<String, Integer> result = HashBiMap.create(aFrom.getUnits().size());
        for (Unit unit : aFrom.getUnits()) {
            result.put(unit.getName(), unit.getArrange());
        }
        return new ArrangeValuesResolver(result);
    }

    public static BiMap<String, Integer> valuesFrom(@Nonnull Collection<Unit> aFrom) {
        // Throws IllegalStateException on duplicate positions before the BiMap is filled.
        Preconditions.checkState(areArrangeValuesUnique(aFrom));
        BiMap<String, Integer> result = HashBiMap.create(aFrom.size());
        for (Unit unit : aFrom) {
            result.put(unit.getName(), unit.getArrange());
        }
        return result;
    }

    public static BiMap<String, Integer> valuesFrom(@Nonnull Frame aFrom) {
        return valuesFrom(aFrom.getUnits());
    }

    /**
     * Returns positions for every unit in aRedestPermutated: shared names keep the snapshot
     * position, and units only in the new map are added. Example: snapshot {a:2, b:3}, new {a:7,
     * b:8, c:1, d:0, e:5}. a and b stay at 2 and 3; the new units sorted by new position are d, c,
     * e; d and c take 0 and 1 below the lowest kept position, 2; e goes to 4. Names only in the
     * snapshot are dropped.
     */
    public BiMap<String, Integer> resolvePermutated(@Nonnull BiMap<String, Integer> aRedestPermutated) {

        // pulls unique values of remaining units as is
        Map<String, Integer> unchangingPart = HashBiMap.create();
        for (String unitName : Sets.intersection(mSrc.keySet(), aRedestPermutated.keySet())) {
            unchangingPart.put(unitName, mSrc.get(unitName));
        }

        BiMap<String, Integer> positions = HashBiMap.create(unchangingPart);

        // units absent from the source are placed later, in their new order
        List<String> displaced = new LinkedList<>(Maps.difference(mSrc, aRedestPermutated).entriesOnlyOnRight().keySet());
        Collections.sort(displaced, (o1, o2) -> {
            int p1 = aRedestPermutated.get(o1);
            int p2 = aRedestPermutated.get(o2);
            return Integer.compare(p1, p2);
        });

        if (displaced.isEmpty()) {
            System.out.println("No displaced:  ");
            return positions;
        } else {
            for (String dd : displaced) {
                System.out.println("Sorted displaced:  " + dd);
            }
        }

        // fit as much as possible below
        int minArrange = getMinArrange(unchangingPart.values());
        // Slots 0 to minArrange-1 are free, because kept positions are all at least minArrange.
        // When nothing is kept, minArrange is 0 and every new unit goes above.
        if (minArrange != 0) {
            // Only logged; the loop bound below gives the same count.
            int howMuchFits = Math.min(minArrange, displaced.size());
            System.out.println("Capacity below: " + howMuchFits);

            // The consuming iterator removes each placed name from displaced, so the next step
            // sees only the names that did not fit below.
            Iterator<String> it = Iterators.consumingIterator(displaced.iterator());
            for (int cursor = 0; it.hasNext() && cursor < minArrange; cursor ++) {
                String t = it.next();
                System.out.println("Placing below: " + t + " to " + cursor);
                positions.put(t, cursor);
            }
        } else {
            System.out.println("No capacity below");
        }

        // the rest fill above
        if (!displaced.isEmpty()) {
            // The rest go one above the highest kept position. With no kept units that maximum is
            // 0, so placement starts at 1, not 0.
            int upperFilled = getMaxArrange(unchangingPart.values()) + 1;
            for (String d : displaced) {
                System.out.println("Placing above: " + d + " to " + upperFilled);
                positions.put(d, upperFilled);
                upperFilled ++;
            }
        }

        return positions;
    }
}
