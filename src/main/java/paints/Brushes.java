package paints;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * Paints shared by the onboarding's drawn backgrounds.
 */
public class Brushes {

    /**
     * Round white dots; users set the alpha they need.
     */
    public static final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(Color.WHITE);
    }
}
