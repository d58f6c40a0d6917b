// Stand-in for HoloColorPicker's SaturationBar (not served): saturation from grey to the full hue.
package ru.prinoto.stickman.editor2.holocolorpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class SaturationBar extends ColorBar {

    public SaturationBar(Context context) {
        super(context, null);
    }

    public SaturationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int[] colors(float[] hsv) {
        return new int[]{Color.HSVToColor(new float[]{hsv[0], 0f, hsv[2]}), Color.HSVToColor(new float[]{hsv[0], 1f, hsv[2]})};
    }

    @Override
    float position(float[] hsv) {
        return hsv[1];
    }

    @Override
    void apply(float[] hsv, float position) {
        hsv[1] = position;
    }
}
