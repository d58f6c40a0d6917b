/*
 * Null check that returns true for any non-null reference.
 */
package com.lansatro.commons.utils;

public class Objects {
    public static boolean nonNull(Object o) {
        return o != null;
    }
}
