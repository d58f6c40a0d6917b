/*
 * Holds one named unit's animation settings: period, optional frame range and loop flag. They are
 * serialised to and from JSON with the app's shared Gson.
 */
package ru.prinoto.stickman.units;

import ru.prinoto.stickman.StickmanApp;

/**
 * Animation for a unit.
 */
public class UnitAnimation {

    /**
     * These bounds are not enforced by this class. period is stored as given.
     */
    public static final int MIN_PERIOD = 3;
    public static final int MAX_PERIOD = 53;

    public int period;
    public String unitname;
    /**
     * -1 means the range has no bound on that side.
     */
    public int startFrame = -1;
    public int endFrame = -1;

    public boolean loop;

    public UnitAnimation(String name, int period, int startFrame, int endFrame, boolean loop) {
        this.unitname = name;
        this.period = period;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.loop = loop;
    }

    public UnitAnimation(UnitAnimation copy) {
        set(copy);
    }

    public void fromString(String s) {
        // Parses into a temporary object, then copies its fields into this instance.
        UnitAnimation a = StickmanApp.sGson.fromJson(s, UnitAnimation.class);
        set(a);
    }

    public boolean inRange(int curFrame) {
        if (startFrame == -1 && endFrame == -1)
            return true;

        // With start 5 and end -1, frames 5 and up match. With start 2 and end 10, frames 2..10
        // match. With start -1 and end 10, every frame from -1 to 10 matches.
        return (startFrame <= curFrame && (endFrame == -1 || endFrame >= curFrame));
    }

    public void set(UnitAnimation copy) {
        unitname = copy.unitname;
        period = copy.period;
        startFrame = copy.startFrame;
        endFrame = copy.endFrame;
        loop = copy.loop;
    }

    @Override
    public String toString() {
        return StickmanApp.sGson.toJson(this);
    }
}
