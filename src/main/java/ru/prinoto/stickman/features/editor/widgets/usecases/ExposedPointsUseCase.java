/*
 * Decides which attachment points the editor should show while a point is dragged. If the dragged
 * point is the move handler, or the base point of a unit that SlavesRegistry reports as straying,
 * the dragged unit's base point is marked as an attachable slave. In that case every other unit in
 * the frame offers its master points as attachable masters. Every other case yields an empty
 * result. ExposedPoints stores the answer keyed by unit name, then by point id.
 */
package ru.prinoto.stickman.features.editor.widgets.usecases;

import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.features.editor.widgets.presenters.SelectionPresenter;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.SlavesRegistry;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;

public class ExposedPointsUseCase {

    public ExposedPoints findPointsToExpose(@Nonnull Frame frame, @Nonnull SelectionPresenter selectionPresenter,
                                            @Nonnull UPoint capturedPoint) {
        // rotate and scale handlers and the -1 id expose nothing
        switch (capturedPoint.getId()) {
            case -1:
            case -1002:
            case -1000:
                return ExposedPoints.empty();
            default:
                break;
        }

        // For the move handler, the dragged unit is whatever the handler controls, not the point's
        // host. It must be set, or checkNotNull throws.
        if (capturedPoint.getId() == -1001) {
            Unit controlled = selectionPresenter.handlersPresenter()
                    .getHandlerById(capturedPoint.getId()).getControlled();
            Preconditions.checkNotNull(controlled);
            if (SlavesRegistry.isStraying(controlled)) {
                ExposedPoints result = ExposedPoints.empty();
                for (Unit u : frame.getUnits()) {
                    if (u == controlled) {
                        // The dragged unit exposes only its own base point, as a slave, never its
                        // master points.
                        result.addSlavePoint(u.getName(), u.getBasePoint());
                    } else {
                        result.addMasterPoints(u.getName(), u.getMasterPoints());
                    }
                }
                return result;
            }
        } else {
            // For an ordinary point the dragged unit is its host. Only a base point of a straying
            // host exposes anything.
            Unit hostUnit = capturedPoint.getHostUnit();
            Preconditions.checkNotNull(hostUnit);
            if (capturedPoint.isBase() && SlavesRegistry.isStraying(hostUnit)) {
                ExposedPoints result = ExposedPoints.empty();
                for (Unit u : frame.getUnits()) {
                    if (u == hostUnit) {
                        result.addSlavePoint(u.getName(), u.getBasePoint());
                    } else {
                        result.addMasterPoints(u.getName(), u.getMasterPoints());
                    }
                }
                return result;
            }
        }

        // Non-straying units and non-base points reach here and expose nothing.
        return ExposedPoints.empty();
    }


    public static class ExposedPoints {

        /**
         * Outer key is the unit name; the inner map goes from point id to its attach role.
         */
        private Map<String, Map<Integer, SlavesRegistry.ATTACH>> mExposedPoints = new HashMap<>();

        private void addMasterPoints(String unit, Collection<UPoint> points) {
            // Every point id of the unit maps to ATTACHABLE_MASTER. A later call for the same unit
            // name replaces the earlier entry.
            mExposedPoints.put(unit, FluentIterable.from(points)
                    .transform(UPoint::getId).toMap(integer -> SlavesRegistry.ATTACH.ATTACHABLE_MASTER));
        }

        private void addSlavePoint(String unit, UPoint point) {
            mExposedPoints.put(unit, Collections.singletonMap(point.getId(), SlavesRegistry.ATTACH.ATTACHABLE_SLAVE));
        }

        public static ExposedPoints empty() {
            return new ExposedPoints();
        }

        /**
         * A unit missing from the map gets an empty map instead of null, so callers need no null
         * check.
         */
        public Map<Integer, SlavesRegistry.ATTACH> exposedOf(String unitId) {
            if (mExposedPoints.containsKey(unitId)) {
                return mExposedPoints.get(unitId);
            } else {
                return Collections.emptyMap();
            }
        }
    }
}
