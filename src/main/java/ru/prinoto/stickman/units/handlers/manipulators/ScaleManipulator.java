/*
 * Scales a unit and all of its slaves across the selected frames, in proportion to how far a
 * dragged point is from the unit's base point. `start` records that initial distance and, for each
 * frame holding a unit of the same exact name, snapshots the unit, its slaves and their current
 * scales. `scale` multiplies each snapshot scale by the distance ratio and then re-attaches every
 * unit to its master. `start` must run before `scale`.
 */
package ru.prinoto.stickman.units.handlers.manipulators;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.editor2.utils.MathUtils;

public class ScaleManipulator {

    /**
     * Base-to-anchor distance at `start`, used as the denominator of the scale ratio.
     */
    private float mPivotDistance;
    /**
     * Snapshots keyed by the frame's index in the scene.
     */
    private Map<Integer, Structure> mStructuresList;

    public ScaleManipulator() {
        mStructuresList = new HashMap<Integer, Structure>();
    }


    public void scale(UPoint placeForPivotPoint, Unit unit) {

        // Current distance divided by the starting distance. For example, 50 at start and 75 now
        // give 1.5, and a unit whose saved scale was 2 gets 3 passed to `scaleAt`.
        float scale = MathUtils.getLength(unit.getBasePoint().x, unit.getBasePoint().y,
                placeForPivotPoint.x, placeForPivotPoint.y) / mPivotDistance;

        for (Map.Entry<Integer, Structure> entry : mStructuresList.entrySet()) {
            for (Unit u : entry.getValue().units) {
                // The factor is based on the saved scale, not the live one, so repeated calls
                // during one drag do not compound.
                u.mState.scaleAt(u.getBasePoint().x, u.getBasePoint().y, scale * entry.getValue().scales.get(u.getName()));
            }
        }

        // This runs as a separate pass after all scaling, so slaves are moved onto their masters'
        // already-scaled positions.
        for (Map.Entry<Integer, Structure> entry : mStructuresList.entrySet()) {
            for (Unit u : entry.getValue().units) {
                u.moveToMaster();
            }
        }
    }

    public void start(UPoint anchor, final Unit unit) {
        mPivotDistance = MathUtils.getLength(unit.getBasePoint().x, unit.getBasePoint().y,
                anchor.x, anchor.y);

        mStructuresList.clear();

        for (Frame f : unit.getScene().selectedRange().frames()) {
            // Frames without a unit of that exact name are skipped and take no part in scaling.
            final Unit mainUnit = f.findUnitByExactName(unit.getName()).orNull();
            if (mainUnit == null) {
                continue;
            }

            Structure structure = new Structure(mainUnit);
            mStructuresList.put(unit.getScene().getIndexOf(f), structure);
        }
    }

    /**
     * A snapshot taken at `start`: the host, all its slaves, and each unit's scale keyed by name,
     * so two units with the same name share one entry.
     */
    private static class Structure {
        LinkedList<Unit> units = new LinkedList<Unit>();
        Map<String, Float> scales = new HashMap<String, Float>();
        Unit host;

        Structure(Unit main) {
            host = main;
            units.add(host);
            units.addAll(host.getAllSlaves());

            for (Unit u : units) {
                scales.put(u.getName(), u.getScale());
            }
        }
    }

}
