// Stand-in for HoloColorPicker's SVBar (not served): from white through the pure hue to black.
package ru.prinoto.stickman.editor2.holocolorpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class SVBar extends ColorBar {

    public SVBar(Context context) {
        super(context, null);
    }

    public SVBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int[] colors(float[] hsv) {
        return new int[]{Color.WHITE, Color.HSVToColor(new float[]{hsv[0], 1f, 1f}), Color.BLACK};
    }

    @Override
    float position(float[] hsv) {
        // left half: saturation rises at full value, right half: value falls at full saturation
        if (hsv[2] >= 1f) {
            return hsv[1] / 2f;
        }
        return 0.5f + (1f - hsv[2]) / 2f;
    }

    @Override
    void apply(float[] hsv, float position) {
        if (position <= 0.5f) {
            hsv[1] = position * 2f;
            hsv[2] = 1f;
        } else {
            hsv[1] = 1f;
            hsv[2] = 1f - (position - 0.5f) * 2f;
        }
    }
}
