/*
 * Keeps a square hit box centred on a point, sized from the point's DEFAULT_POINT_BB_SIZE.
 */
package ru.prinoto.stickman.editor2.tools.points;

import android.graphics.RectF;

import javax.annotation.Nonnull;

public class PointHandler {

    public DraggablePoint mPoint;
    public boolean mExtraSize = false;
    public RectF mBb = new RectF();

    public PointHandler(DraggablePoint point, float size) {
    }

    public PointHandler(@Nonnull DraggablePoint point) {
        mPoint = point;
        updateBB();
    }

    public DraggablePoint getPoint() {
        return mPoint;
    }

    public float getSize() {
        return mPoint.DEFAULT_POINT_BB_SIZE;
    }


    public void updateBB() {
        mBb.set(mPoint.x, mPoint.y, mPoint.x, mPoint.y);
        // A negative inset grows the box: size 45 gives half -22.5, turning the empty rect at (10,
        // 10) into (-12.5, -12.5)-(32.5, 32.5).
        float half = -getSize()/2;
        mBb.inset(half, half);
    }
}
