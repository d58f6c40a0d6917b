package ru.prinoto.stickman.units.assets;

import java.util.List;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;

/**
 * Geometry of a unit as drawn with its assets.
 */
public interface IAssetsOperator {

    /**
     * Points enclosing the assets the unit is drawn with
     */
    List<UPoint> getAssetsBoundingPoints(@Nonnull Unit u);

    /**
     * Recomputes the unit's bounding box from its assets
     */
    void updateBoundingBoxFor(@Nonnull Unit u);
}
