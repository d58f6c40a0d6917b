/*
 * Describes a frame-by-frame animation of one named unit: a period, a loop flag and an optional
 * frame range, read from and written to JSON through the app's shared Gson instance. The range is
 * stored as frame ids. toIndices turns those ids into current scene indices for inRange, and
 * setIdsFromIndices does the reverse conversion. A NO_RANGE on either end means the animation
 * spans the whole scene.
 */
package ru.prinoto.stickman.units;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.StickmanApp;

public class FBFAnimation {

    public static final int  MIN_PERIOD = 3, MAX_PERIOD = 53;

    /**
     * Sentinel for an unset range end; hasNoRange, inRange and toIndices treat either end being
     * NO_RANGE as covering all frames.
     */
    public static final int NO_RANGE= -1;
    public int period;
    private int startFrameId = NO_RANGE;
    private int endFrameId = NO_RANGE;
    public boolean loop;
    public String unitname;

    public FBFAnimation(String unitname_, int period_, int start_, int end_, boolean loop_) {
        unitname = unitname_;
        period = period_;
        startFrameId = start_;
        endFrameId = end_;
        loop = loop_;
    }

    public FBFAnimation(FBFAnimation other) {
        this.set(other);
    }

    public int endId() {
        return endFrameId;
    }

    /**
     * The parsed object is only a carrier: all five fields are copied from it through set, so this
     * instance keeps its identity.
     */
    public void fromString(String json) {
        set(StickmanApp.sGson.fromJson(json, FBFAnimation.class));
    }

    public boolean hasNoRange() {
        return startFrameId == NO_RANGE || endFrameId == NO_RANGE;
    }

    public boolean inRange(@Nonnull Scene scene, int currentScene) {
        if (startFrameId == NO_RANGE || endFrameId == NO_RANGE)
            return true;

        // Bounds are inclusive: if the stored ids sit at indices 2 and 5, currentScene 5 is in
        // range and 6 is not.
        int[] indices = toIndices(scene);

        return currentScene >= indices[0] && currentScene <= indices[1];
    }

    public void set(FBFAnimation other) {
        unitname = other.unitname;
        period = other.period;
        startFrameId = other.startFrameId;
        endFrameId = other.endFrameId;
        loop = other.loop;
    }

    public void setIds(int i, int j) {
        startFrameId = i;
        endFrameId = j;
    }

    public void setNoRange() {
        startFrameId = NO_RANGE;
        endFrameId = NO_RANGE;
    }

    /**
     * start and end are scene indices; the frames at those indices are looked up and their ids
     * stored, the form that toIndices converts back.
     */
    public void setIdsFromIndices(@Nonnull Scene scene, int start, int end) {
        startFrameId = scene.getFrameByIndex(start).getId();
        endFrameId = scene.getFrameByIndex(end).getId();
    }

    public int startId() {
        return startFrameId;
    }

    public int[] toIndices(@Nonnull Scene scene) {
        if (startFrameId == NO_RANGE || endFrameId == NO_RANGE)
            return new int[] {0, scene.lastIndex()};

        int start = scene.getIndexOf(startFrameId);
        int end = scene.getIndexOf(endFrameId);

        return new int[] { start, end };
    }

    @Override
    public String toString() {
        return StickmanApp.sGson.toJson(this);
    }



}
