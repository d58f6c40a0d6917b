/*
 * Records what one touch-down captured: a transform handler, a point of a unit, or nothing, along
 * with touch coordinates and the finger-to-point offset. Three static factories feed the private
 * constructor. The query methods classify the result by the captured point: no point means
 * fruitless, a negative id means a handler, and a non-negative id with an active unit means a unit
 * point.
 */
package ru.prinoto.stickman.features.editor.widgets.state;

import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.handlers.AbstractHandler;

public class TouchDownResult {

    public @Nullable AbstractHandler mHandler;
    public @Nullable Unit mActiveUnit;
    public float mLastX;
    public float mLastY;
    public @Nullable UPoint mCaptured;
    public float[] mTouchOffset;

    private TouchDownResult(float x, float y, @Nullable Unit unit, @Nullable AbstractHandler handler, @Nullable UPoint point, @Nullable float[] touchOffset) {
        mActiveUnit = unit;
        mHandler = handler;
        mCaptured = point;
        mLastX = x;
        mLastY = y;
        // A missing offset becomes a zero pair, so readers can index [0] and [1] without a null
        // check.
        mTouchOffset = Optional.fromNullable(touchOffset).or(new float[2]);
    }

    @Nonnull
    public static TouchDownResult capturedHandler(@Nonnull AbstractHandler handler) {
        return new TouchDownResult(
                handler.center().x, handler.center().y, handler.getControlled(), handler, handler.center(), null);
    }

    public static TouchDownResult capturedUnitPoint(@Nonnull Unit unit, @Nonnull UPoint point, @Nonnull float[] touchOffset) {
        // Coordinates are set to -1 here; a unit-point drag relies on the stored offset, not on
        // mLastX and mLastY.
        return new TouchDownResult(-1, -1, unit, null, point, touchOffset);
    }

    public static TouchDownResult fruitless(float x, float y) {
        // No unit, handler or point is set, so only the coordinates carry information.
        return new TouchDownResult(x, y, null, null, null, null);
    }

    public boolean isFruitless() {
        return mCaptured == null;
    }

    public boolean isUnitTouched() {
        return mActiveUnit != null && mCaptured != null && mCaptured.getId() >= 0;
    }

    // handler points have negative ids
    public boolean isHandlerTouched() {
        return mCaptured != null && mCaptured.getId() < 0;
    }
}
