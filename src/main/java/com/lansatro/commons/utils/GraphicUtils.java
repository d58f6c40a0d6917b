package com.lansatro.commons.utils;

import android.graphics.ColorMatrixColorFilter;

/**
 * Colour filters for drawing units: pale for inactive ones, gray and tinted for onion skins.
 */
public class GraphicUtils {

    /**
     * Washes the colours halfway to white, alpha kept.
     */
    public static final ColorMatrixColorFilter sPaleFilter = new ColorMatrixColorFilter(new float[]{
            0.5f, 0, 0, 0, 127.5f,
            0, 0.5f, 0, 0, 127.5f,
            0, 0, 0.5f, 0, 127.5f,
            0, 0, 0, 1, 0});

    /**
     * Grayscale by luminance at half alpha, for a whole previous frame shown under the current
     * one.
     */
    public static final ColorMatrixColorFilter sPlainGrayFilter = new ColorMatrixColorFilter(new float[]{
            0.299f, 0.587f, 0.114f, 0, 0,
            0.299f, 0.587f, 0.114f, 0, 0,
            0.299f, 0.587f, 0.114f, 0, 0,
            0, 0, 0, 0.5f, 0});

    /**
     * Flat gray at a third of the alpha, for the previous frame's skeletons.
     */
    public static final ColorMatrixColorFilter sGrayOnionFilter = flat(128, 128, 128, 0.35f);

    /**
     * Indexed by position around the current frame: 0 two frames back, 1 one back, 2 one ahead,
     * 3 two ahead. Past frames are red, future ones green, and the farther frame is fainter.
     */
    public static final ColorMatrixColorFilter[] sOnionFilters = new ColorMatrixColorFilter[]{
            flat(230, 40, 40, 0.2f),
            flat(230, 40, 40, 0.4f),
            flat(40, 170, 40, 0.4f),
            flat(40, 170, 40, 0.2f)};

    /**
     * Paints every pixel in one colour, its alpha scaled by alpha.
     */
    private static ColorMatrixColorFilter flat(int r, int g, int b, float alpha) {
        return new ColorMatrixColorFilter(new float[]{
                0, 0, 0, 0, r,
                0, 0, 0, 0, g,
                0, 0, 0, 0, b,
                0, 0, 0, alpha, 0});
    }
}
