/*
 * Represents a numbered slot as text "<index>:<name>", parsed by a regex and printed back by
 * toString; the name "-" marks the slot as empty.
 */
package ru.prinoto.stickman.editor2.skeleton.slots;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Slot {

    public static final String EMPTY = "-";

    // format <index>:<name>
    public int mIndex;
    public String mName = EMPTY;

    /**
     * find() accepts the match anywhere and the name is greedy, so "x3:arm" gives index 3, name
     * "arm", and "12:a:b" gives index 12, name "a:b".
     */
    private static Pattern mSlotPattern = Pattern.compile("([0-9]+):(.+)");

    public Slot(String str) {
        readFromString(str);
    }

    public Slot(int index, String name) {
        mIndex = index;
        mName = name;
    }

    public boolean isEmpty() {
        return EMPTY.equals(mName);
    }

    /**
     * Text with no digits-colon-name match throws IllegalStateException; a digit run too large for
     * int makes parseInt throw NumberFormatException.
     */
    void readFromString(String str) {
        Matcher m = mSlotPattern.matcher(str);
        if (m.find()) {
            mIndex = Integer.parseInt(m.group(1));
            mName = m.group(2);
        } else {
            throw new IllegalStateException("str:"+str);
        }
    }

    @Override
    public String toString() {
        return mIndex + ":" + mName;
    }
}
