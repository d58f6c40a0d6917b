/*
 * Handle that drags the controlled unit by each step's delta through MoveManipulator. It sits at
 * the horizontal midpoint of the unit's bounding box, offset past bb[1].y by DEF_OFFSET divided by
 * the scale.
 */
package ru.prinoto.stickman.units.handlers;

import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.handlers.manipulators.MoveManipulator;

public class MoveHandler extends AbstractHandler {

    /**
     * Id given to this handler's center point, distinct from the rotate and scale handler ids.
     */
    public static final int POINT_ID = -1001;

    private MoveManipulator mManipulator = new MoveManipulator();

    @Override
    protected void init() {
        super.init();
        center().setId(POINT_ID);
    }

    public MoveHandler() {
        mName = "move_handler";
    }

    @Override
    public void onStartMove() {
        if (mControlled != null)
            mControlled.onStartMove();
    }

    @Override
    protected void translateControlledUnit(float deltaX, float deltaY) {
        if (mControlled != null) {
            mManipulator.moveBy(mControlled, deltaX, deltaY);
        }
    }

    @Override
    public void updateBoundingBox(float scaleFactor) {
        if (mControlled == null) {
            mBoundingBox = emptyBB();
            return;
        }

        UPoint[] bb = mControlled.getBoundingBox();
        mCenter.x = (bb[1].x + bb[0].x) / 2f;
        // Example: corners (10,20) and (50,100) at scale 2 give center (30,140).
        mCenter.y = bb[1].y + ((float) DEF_OFFSET) / scaleFactor;

        mBoundingBox = calculateBoundingBox(mCenter, scaleFactor);
    }

}
