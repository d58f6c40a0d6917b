/*
 * A fixed set of looks for the intro preview, plus a helper that blends two ARGB colours. Each
 * look keeps its background as a hex string and its other colours as packed ints.
 */
package styles;

import android.animation.ArgbEvaluator;
import android.graphics.Color;

/**
 * A look for the intro's preview: background, text colour, outline, line colour and sizes.
 */
public class Style {

    /**
     * Twelve looks, one for each debug style button. The outline value is 0 or 1 in every entry,
     * and the last two numbers are the line width and joint size.
     */
    public static final Style[] ALL = {
            new Style("#FFFFFF", Color.BLACK, 0, Color.BLACK, 1f, 1f),
            new Style("#000000", Color.WHITE, 0, Color.WHITE, 1f, 1f),
            new Style("#FFF8E1", 0xff3e2723, 1, 0xff3e2723, 1.2f, 1.1f),
            new Style("#E3F2FD", 0xff0d47a1, 1, 0xff1565c0, 1f, 1f),
            new Style("#E8F5E9", 0xff1b5e20, 0, 0xff2e7d32, 1f, 0.9f),
            new Style("#FAFAFA", 0xff212121, 1, 0xff212121, 1f, 1f),
            new Style("#FCE4EC", 0xff880e4f, 0, 0xffad1457, 1.1f, 1f),
            new Style("#263238", 0xffeceff1, 1, 0xff80cbc4, 0.9f, 1.2f),
            new Style("#FFEB3B", 0xff212121, 1, 0xff212121, 1.3f, 1.3f),
            new Style("#303F9F", Color.WHITE, 0, 0xffffeb3b, 1f, 1f),
            new Style("#F3E5F5", 0xff4a148c, 1, 0xff6a1b9a, 0.8f, 0.8f),
            new Style("#EFEBE9", 0xff4e342e, 0, 0xff5d4037, 1.5f, 1.4f),
    };

    /**
     * One evaluator is shared by every call to blend.
     */
    private static final ArgbEvaluator EVALUATOR = new ArgbEvaluator();

    public final String background;
    public final int textColor;
    public final int outline;
    public final int lineColor;
    public final float lineWidth;
    public final float jointSize;

    public Style(String background, int textColor, int outline, int lineColor, float lineWidth, float jointSize) {
        this.background = background;
        this.textColor = textColor;
        this.outline = outline;
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        this.jointSize = jointSize;
    }

    /**
     * The colour the given amount of the way from one colour to the other.
     */
    public static int blend(float amount, int from, int to) {
        // An amount of 0 gives from and an amount of 1 gives to. Amounts in between mix alpha,
        // red, green and blue separately, and the boxed result is unboxed to an int.
        return (Integer) EVALUATOR.evaluate(amount, from, to);
    }
}
