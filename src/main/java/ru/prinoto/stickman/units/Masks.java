/*
 * Keeps a map from unit name to mask mode, serialized as a JSON array of name and integer-code
 * pairs in which entries of mode NO are left out. Lookups by unit or by name default to NO for
 * names not in the map. findMaskOnFrame picks the frame's first unit with an active mode. copyInto
 * passes the state through JSON.
 */
package ru.prinoto.stickman.units;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.prinoto.stickman.StickmanApp;

/**
 * Contains map: unit name -> mask mode
 */
public class Masks {

    /**
     * What operation to perform
     */
    public enum MODE {
        NO(0), HIDE_BELOW(1), HIDE_ABOVE(2);

        int mMode;

        MODE(int mode) {
            mMode = mode;
        }

        /**
         * Unknown codes fall back to NO; e.g. 5 gives NO.
         */
        static MODE from(int from) {
            if (from == HIDE_BELOW.mMode) {
                return HIDE_BELOW;
            } else if (from == HIDE_ABOVE.mMode) {
                return HIDE_ABOVE;
            } else {
                return NO;
            }
        }
    }

    /**
     * Serialized form of a mask entry
     */
    public static class Mask {
        String name;
        int mode;

        public Mask(String name_, int mode_) {
            name = name_;
            mode = mode_;
        }

        /**
         * Equality and hash use only the name, so two entries for one unit with different modes
         * compare equal.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Mask)) {
                return false;
            }
            return ((Mask) o).name.equals(this.name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }


    public static int MASK_NUMBER_LIMIT = 1;
    /**
     * The only unit name that isConvertingToMaskAllowed accepts, by exact match.
     */
    public static String maskable = "common:square";

    private Map<String, MODE> mMasks = new HashMap<>();

    public void copyInto(Masks masks) {
        // Merges into the target: its existing entries stay unless overwritten, and this map's NO
        // entries are not carried over because toJson drops them.
        masks.readFromJson(toJson());
    }

    public boolean empty() {
        return mMasks.isEmpty();
    }

    public Unit findMaskOnFrame(Frame frame) {
        for (Unit u: frame.getUnits()) {
            // When several units are active masks, the first one in list order is returned.
            if (mMasks.containsKey(u.getName()) && mMasks.get(u.getName()) != MODE.NO) {
                return u;
            }
        }
        return null;
    }

    public MODE getMode(String unitname) {
        if (mMasks.containsKey(unitname)) {
            return mMasks.get(unitname);
        } else {
            return MODE.NO;
        }
    }

    public MODE getMode(Unit unit) {
        return getMode(unit.getName());
    }

    public boolean isConvertingToMaskAllowed(String unitname) {
        return maskable.equals(unitname);
    }

    public boolean isUnitActiveMask(Unit unit) {
        return (getMode(unit) != MODE.NO);
    }

    public void readFromJson(String json) {
        Mask[] masksArr = StickmanApp.sGson.fromJson(json, Mask[].class);

        // Adds to the current map without clearing it; a later entry with the same name overwrites
        // an earlier one.
        for (Mask m: masksArr) {
            mMasks.put(m.name, MODE.from(m.mode));
        }
    }

    public void setMode(String unitname, MODE mode) {
        mMasks.put(unitname, mode);
    }

    public void setMode(Unit unit, MODE mode) {
        setMode(unit.getName(), mode);
    }

    public String toJson() {
        ArrayList<Mask> masksArr  = new ArrayList<>();
        for (Map.Entry<String, MODE> e: mMasks.entrySet()) {
            // NO entries are omitted; reading the JSON back leaves those names absent, and getMode
            // also reports absent names as NO.
            if (MODE.NO == e.getValue()) {
                continue;
            }
            masksArr.add(new Mask(e.getKey(), e.getValue().mMode));
        }

        return StickmanApp.sGson.toJson(masksArr.toArray(new Mask[0]), Mask[].class);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
