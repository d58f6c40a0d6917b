/*
 * String constants shared across the code: a charset name and two file-name extensions.
 */
package com.lansatro.commons.utils;

public class Formats {
    public static String UTF_8 = "UTF-8";

    public static final String EXT_BG = ".zip";
    public static final String EXT_ITEM = ".ati";
}
