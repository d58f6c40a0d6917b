/*
 * Shows the app's versionCode as three equal-width vertical colour stripes, one per decimal digit
 * with the hundreds on the left. The colours are fixed once in the constructor, which throws for
 * codes outside 0..999 because only three digits fit.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import appcore.AppContext;

public class KurwaVersionMarkerView extends View {

    /**
     * The index is the digit value, so digit 0 maps to dark grey and digit 9 to violet.
     */
    public static final int[] VERSION_DIGIT_COLORS = {
            0xFF404040,
            Color.WHITE,
            Color.RED,
            Color.GREEN,
            Color.BLUE,
            Color.YELLOW,
            Color.CYAN,
            Color.MAGENTA,
            0xFFFF8800,
            0xFF8800FF
    };

    public final int[] digitColors = new int[3];
    public final Paint fillPaint = new Paint();
    public KurwaVersionMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clears the skip-draw flag, so onDraw is always invoked.
        setWillNotDraw(false);
        fillPaint.setStyle(Paint.Style.FILL);
        // Anti-aliasing is off, so the stripe edges stay sharp.
        fillPaint.setAntiAlias(false);

        int versionCode = AppContext.getVersionCode();
        if (versionCode < 0 || versionCode > 999) {
            throw new IllegalStateException(
                    "version marker supports versionCode 0..999, got " + versionCode
            );
        }
        // Example: versionCode 472 has digits 4, 7 and 2, giving BLUE, MAGENTA and RED from left
        // to right.
        digitColors[0] = VERSION_DIGIT_COLORS[(versionCode / 100) % 10];
        digitColors[1] = VERSION_DIGIT_COLORS[(versionCode / 10) % 10];
        digitColors[2] = VERSION_DIGIT_COLORS[versionCode % 10];
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        if (width <= 0f || height <= 0f) {
            return;
        }

        // A 90 px wide view gives three 30 px stripes, and each stripe spans the full height.
        float segmentWidth = width / digitColors.length;
        for (int i = 0; i < digitColors.length; i++) {
            fillPaint.setColor(digitColors[i]);
            canvas.drawRect(i * segmentWidth, 0f, (i + 1) * segmentWidth, height, fillPaint);
        }
    }
}
