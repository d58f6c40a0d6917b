package colors;

import java.util.Locale;

public class ColorHex {

    /**
     * Appends the colour as eight hex digits, AARRGGBB, and returns the whole text; for example,
     * opaque black after "#" gives "#ff000000".
     */
    public static String appendHex(int color, StringBuilder sb) {
        return sb.append(String.format(Locale.US, "%08x", color)).toString();
    }
}
