// Stand-in for HoloColorPicker's ValueBar (not served): value from the colour down to black.
package ru.prinoto.stickman.editor2.holocolorpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class ValueBar extends ColorBar {

    public ValueBar(Context context) {
        super(context, null);
    }

    public ValueBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int[] colors(float[] hsv) {
        return new int[]{Color.HSVToColor(new float[]{hsv[0], hsv[1], 1f}), Color.BLACK};
    }

    @Override
    float position(float[] hsv) {
        return 1f - hsv[2];
    }

    @Override
    void apply(float[] hsv, float position) {
        hsv[2] = 1f - position;
    }
}
