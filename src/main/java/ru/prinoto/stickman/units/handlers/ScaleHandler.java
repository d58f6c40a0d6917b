/*
 * Handle that scales the controlled unit. It sits at bb[1].x plus an offset and bb[0].y minus that
 * offset, and passes its center to ScaleManipulator, which onStartMove primes with the starting
 * position.
 */
package ru.prinoto.stickman.units.handlers;

import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.handlers.manipulators.ScaleManipulator;

public class ScaleHandler extends AbstractHandler {

    public static final int POINT_ID = -1000;

    private ScaleManipulator mManipulator = new ScaleManipulator();

    @Override
    protected void init() {
        super.init();
        center().setId(POINT_ID);
    }

    public ScaleHandler() {
        mName = "scale_handler";
    }

    /**
     * Remember initial coordinates of POINT being moved relative to unit center
     */
    @Override
    public void onStartMove() {
        if (mControlled != null) {
            mManipulator.start(center(), mControlled);
        }
    }

    @Override
    protected void translateControlledUnit(float deltaX, float deltaY) {
        // The deltas are ignored; scaling is derived from center() and the unit.
        if (mControlled != null) {
            mManipulator.scale(center(), mControlled);
        }
    }

    @Override
    public void updateBoundingBox(float scaleFactor) {
        if (mControlled == null) {
            mBoundingBox = emptyBB();
            return;
        }

        UPoint[] bb = mControlled.getBoundingBox();
        // Example at scale 2: the offset is 80/2/1.5 = 26.67, so corners (10,20) and (50,100) give
        // center (76.67,-6.67).
        mCenter.x = bb[1].x + DEF_OFFSET / scaleFactor / 1.5f;
        mCenter.y = bb[0].y - DEF_OFFSET / scaleFactor / 1.5f;

        mBoundingBox = calculateBoundingBox(mCenter, scaleFactor);
    }
}
