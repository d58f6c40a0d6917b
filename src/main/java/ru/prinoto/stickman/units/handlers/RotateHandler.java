/*
 * Handle that rotates the controlled unit. It sits diagonally off the bounding box's first corner
 * and passes its own center point to RotateManipulator, which onStartMove primes before any drag
 * step.
 */
package ru.prinoto.stickman.units.handlers;

import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.handlers.manipulators.RotateManipulator;

public class RotateHandler extends AbstractHandler {

    public static final int POINT_ID = -1002;

    private RotateManipulator mManipulator = new RotateManipulator();

    @Override
    protected void init() {
        super.init();
        center().setId(POINT_ID);
    }

    public RotateHandler() {
        mName = "rotate_handler";
    }

    /**
     * Remember initial coordinates of POINT being moved relative to unit center
     */
    @Override
    public void onStartMove() {
        if (mControlled != null) {
            mManipulator.start(mCenter, mControlled);
        }
    }

    @Override
    protected void translateControlledUnit(float deltaX, float deltaY) {
        if (mControlled != null) {
            mManipulator.rotate(mCenter, mControlled);
        }
    }

    @Override
    public void updateBoundingBox(float scaleFactor) {
        if (mControlled == null) {
            mBoundingBox = emptyBB();
            return;
        }

        UPoint[] bb = mControlled.getBoundingBox();

        // DEF_OFFSET / scaleFactor is float division. Example at scale 1: the offset is 53.33, so
        // corner (10,20) gives center (-43.33,-33.33).
        mCenter.x = bb[0].x - DEF_OFFSET / scaleFactor / 1.5f;
        mCenter.y = bb[0].y - DEF_OFFSET / scaleFactor / 1.5f;

        mBoundingBox = calculateBoundingBox(mCenter, scaleFactor);
    }
}
