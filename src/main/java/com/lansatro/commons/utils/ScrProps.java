package com.lansatro.commons.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen properties: size in pixels and density. Filled from the system metrics when the class is
 * loaded, so static fields elsewhere can use scale() early; initialize refreshes the values from
 * a Context.
 */
public class ScrProps {

    /**
     * Side of a square thumbnail in pixels.
     */
    public static final int THUMB_SIZE = 90;

    public static int screenWidth;
    public static int screenHeight;

    private static float sDensity = 1f;

    static {
        fill(Resources.getSystem().getDisplayMetrics());
    }

    public static void initialize(Context context) {
        fill(context.getResources().getDisplayMetrics());
    }

    private static void fill(DisplayMetrics dm) {
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        sDensity = dm.density;
    }

    /**
     * dp to px, rounded: 10 at density 2.625 gives 26.
     */
    public static int scale(int dp) {
        return Math.round(dp * sDensity);
    }

    /**
     * dp to px without rounding, for paint sizes and thresholds.
     */
    public static float scale(float dp) {
        return dp * sDensity;
    }

    public static float getDensity() {
        return sDensity;
    }

    /**
     * Default scale from scene units to screen pixels. One scene unit is one dp.
     */
    public static float getMultiplier() {
        return sDensity;
    }
}
