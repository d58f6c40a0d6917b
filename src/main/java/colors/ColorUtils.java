package colors;

import android.graphics.Color;

public class ColorUtils {

    /**
     * Black on light colours and white on dark ones, by the colour's relative luminance.
     */
    public static int contrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255.0;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
