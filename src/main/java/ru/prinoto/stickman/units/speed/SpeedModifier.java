/*
 * Keeps an ordered array of speed control points (frame index plus speed) and expands it by linear
 * interpolation into one speed per frame step. adjustTo fits the points to a timeline length,
 * slice and sliceSegment produce the per-step values, and getFineSpeedValues reads them out as
 * plain floats, filling 1 when there are no points. Points are edited in place, while copy and
 * set(SpeedModifier) make fresh point objects.
 */
package ru.prinoto.stickman.units.speed;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

public final class SpeedModifier {

    public static final float DEFAULT_SPEED = 1f;
    private static final String TAG = "speed_modifier";

    public SpeedPoint[] mPoints;

    {
        mPoints = new SpeedPoint[0];
    }

    public static SpeedModifier empty() {
        return new SpeedModifier();
    }

    /**
     * Moves only the last point to the final index, keeping its speed, so the last segment
     * stretches; needs at least one point.
     */
    private void extendTo(int transLength) {
        last().index = transLength - 1;
    }

    private SpeedPoint first() {
        Preconditions.checkState(!isEmpty());
        return mPoints[0];
    }

    private void setEmpty() {
        mPoints = new SpeedPoint[0];
    }

    /**
     * Interpolates from firstPoint's speed toward secondPoint's, excluding the end value: (0, 1)
     * to (4, 2) gives length 4, delta 0.25 and speeds 1, 1.25, 1.5, 1.75. Fine indices restart at
     * 0 for each segment, and equal indices give an empty array.
     */
    public static FineSpeedPoint[] sliceSegment(SpeedPoint firstPoint, SpeedPoint secondPoint) {
        int length = secondPoint.index - firstPoint.index;
        FineSpeedPoint[] fineTransition = new FineSpeedPoint[length];
        float delta = (secondPoint.speedValue - firstPoint.speedValue) / length;
        for (int i = 0; i < length; i++) {
            float newSpeed = firstPoint.speedValue + (i * delta);
            fineTransition[i] = new FineSpeedPoint(i, newSpeed);
        }

        return fineTransition;
    }

    private void trimTo(int length) {
        // Turns the length into the last allowed index; the first point at or past it becomes the
        // final point, clamped there, and later points are dropped. For points at 0, 5, 10 and
        // trimTo(8) the limit is 7, giving 0, 5, 7.
        length = length - 1;

        List<SpeedPoint> trimmedTrans = new ArrayList<>(mPoints.length);
        for (SpeedPoint frame : mPoints) {
            if (frame.index < length) {
                trimmedTrans.add(frame);
            } else if (frame.index == length) {
                trimmedTrans.add(frame);
                break;
            } else {
                frame.index = length;
                trimmedTrans.add(frame);
                break;
            }
        }

        mPoints = trimmedTrans.toArray(new SpeedPoint[0]);
    }

    /**
     * Extend or trim speed modifier to events timeline length. Preserve
     * intermediate values
     */
    public SpeedModifier adjustTo(int length) {
        // Fewer than two frames leave no segment to interpolate, so the points are cleared.
        if (length < 2) {
            setEmpty();
            return this;
        }

        int eventsLength = length - 1;
        if (isEmpty()) {
            resetFor(length);
        } else {
            if (last().index > eventsLength) {
                trimTo(length);
            } else if (last().index < eventsLength) {
                extendTo(length);
            }
        }
        return this;
    }

    public SpeedModifier copy() {
        List<SpeedPoint> newOnes = new ArrayList<>(mPoints.length);
        for (SpeedPoint sp : mPoints) {
            newOnes.add(new SpeedPoint(sp));
        }
        SpeedModifier copy = SpeedModifier.empty();
        copy.setPoints(newOnes.toArray(new SpeedPoint[0]));
        return copy;
    }

    /**
     * Returns frames - 1 values, one per step between frames; the points must span at least that
     * many steps, which adjustTo(frames) arranges.
     */
    public float[] getFineSpeedValues(int frames) {
        float[] answer = new float[frames - 1];
        if (isEmpty()) {
            Arrays.fill(answer, 1f);
        } else {
            FineSpeedPoint[] points = slice();
            for (int i = 0; i < (frames - 1); i++) {
                answer[i] = points[i].speed;
            }
        }
        return answer;
    }

    public boolean isEmpty() {
        return mPoints.length == 0;
    }

    public SpeedPoint last() {
        Preconditions.checkState(!isEmpty());
        return mPoints[mPoints.length - 1];
    }

    /**
     * Two points at speed 1 spanning 0 to transLength - 1 give a flat speed over the timeline.
     */
    public void resetFor(int transLength) {
        SpeedPoint start = new SpeedPoint(0, DEFAULT_SPEED);
        SpeedPoint end = new SpeedPoint(transLength - 1, DEFAULT_SPEED);
        mPoints = new SpeedPoint[]{start, end};
    }

    public void set(SpeedModifier smod) {
        SpeedPoint[] newPoints = new SpeedPoint[smod.mPoints.length];
        for (int i = 0; i < smod.mPoints.length; i++) {
            newPoints[i] = new SpeedPoint(smod.mPoints[i]);
        }
        mPoints = newPoints;
    }

    /**
     * Stores the given array itself, so later changes to it show here.
     */
    public void set(SpeedPoint... points) {
        mPoints = points;
    }

    public void setPoints(@Nonnull SpeedPoint[] trans) {
        mPoints = trans;
    }

    public FineSpeedPoint[] slice() {
        List<FineSpeedPoint> conseq = new ArrayList<>(mPoints.length * 12);
        for (int i = 0; i < mPoints.length - 1; i++) {
            SpeedPoint firstPoint = mPoints[i];
            SpeedPoint secondPoint = mPoints[i + 1];
            List<FineSpeedPoint> fineTrans = Arrays.asList(sliceSegment(firstPoint, secondPoint));
            conseq.addAll(fineTrans);
        }

        return conseq.toArray(new FineSpeedPoint[0]);
    }

    public static class FineSpeedPoint {
        public final int index;
        public float speed;

        FineSpeedPoint(int i, float speed) {
            index = i;
            this.speed = speed;
        }

        public float getSpeed() {
            return this.speed;
        }

        public void setSpeed(float speed) {
            this.speed = speed;
        }
    }
}
