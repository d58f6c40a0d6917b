/*
 * Defines the names of archive entries: each format string has a matching pattern that parses the
 * picture id and state back out of the name. makeFullName joins a pack and a name with a colon,
 * for example "pack:hero".
 */
package ru.prinoto.stickman.editor2.data.assets;

import java.util.Locale;
import java.util.regex.Pattern;

public class Utils {

    public static final float DEFAULT_SAVE_SCALE = 0.5f;

    static final String BM_NAME_FORMAT = "bm_%d_state_%d.png";
    static final Pattern BM_NAME_PATTERN = Pattern.compile("bm_(\\d+)_state_(\\d+).png");

    static final String SVG_NAME_FORMAT = "svg/v_%d_state_%d.svg";
    static final Pattern SVG_NAME_PATTERN = Pattern.compile("svg/v_(\\d+)_state_(\\d+).svg");

    public static String makeFullName(String pack, String name) {
        return String.format(Locale.getDefault(), "%s:%s", pack, name);
    }
}
