/*
 * getVersion returns the fixed value 82 on every call.
 */
package ru.prinoto.stickman.expansion;

public class ExpansionUtils {

    public static int getVersion() {
        return 82;
    }
}
