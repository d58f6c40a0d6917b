package ru.prinoto.stickman.units.drawers;

import android.graphics.ColorFilter;
import android.graphics.Matrix;

import javax.annotation.Nullable;

import ru.prinoto.stickman.units.Unit;

/**
 * How one unit is drawn: with which scene matrix, tint and mask.
 */
public class UnitDrawerConfig {

    /**
     * Scene to canvas transform
     */
    public Matrix mSceneMatrix = new Matrix();

    /**
     * Tint for the unit, e.g. the onion or pale filter; null draws the unit as it is
     */
    @Nullable
    public ColorFilter mColorFilter;

    /**
     * Draw the unit opaque, ignoring its alpha
     */
    public boolean mNoAlpha;

    /**
     * Show where slaves may attach to the unit
     */
    public boolean mDrawMasterSlaveAreas;

    /**
     * Mask unit that cuts the drawn unit; null for no mask
     */
    @Nullable
    public Unit mMask;
}
