/*
 * Handle point tied to an anchor BezierPoint; its vector, length and reset are measured from the
 * master's current position, so they follow the master as it moves.
 */
package ru.prinoto.stickman.editor2.tools.points;

import ru.prinoto.stickman.editor2.utils.MathUtils;

public class BezierControl extends DraggablePoint {

    private BezierPoint mMaster;

    public BezierControl(BezierPoint master, float x, float y) {
        super(x, y);
        DEFAULT_POINT_BB_SIZE = 35.0F;
        mMaster = master;
    }

    public BezierPoint getMaster() {
        return mMaster;
    }

    @Override
    public TYPE getType() {
        return TYPE.CONTROL;
    }

    /**
     * Offset from the master, e.g. control (12, 5) with master (10, 2) gives {2, 3}.
     */
    public float[] getVector() {
        return new float[] {x - mMaster.x, y - mMaster.y};
    }

    @Override
    public boolean isControl() {
        return true;
    }

    public void reset() {
        set(mMaster.x, mMaster.y);
    }

    public void setMaster(BezierPoint master) {
        mMaster = master;
    }

    public float getLength() {
        return MathUtils.getLength(x, y, mMaster.x, mMaster.y);
    }
}
