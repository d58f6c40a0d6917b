package ru.prinoto.stickman.editor2.vector.kurwa;

import android.graphics.Color;

/**
 * Colours of the curve editor's drawing pane, in a dark and a light theme.
 */
public class Style {

    public enum THEME {
        DARK, LIGHT
    }

    private static final Style DARK = new Style(
            Color.parseColor("#1b1b1b"), Color.parseColor("#2e2e2e"), Color.parseColor("#5a5a5a"));

    private static final Style LIGHT = new Style(
            Color.parseColor("#c8c8c8"), Color.WHITE, Color.parseColor("#b0b0b0"));

    /**
     * Outside the scene bounds.
     */
    public final int PANE_COLOR_OUT;

    /**
     * Inside the scene bounds.
     */
    public final int PANE_COLOR_IN;

    public final int GRID;

    private Style(int paneOut, int paneIn, int grid) {
        PANE_COLOR_OUT = paneOut;
        PANE_COLOR_IN = paneIn;
        GRID = grid;
    }

    public static Style get(THEME theme) {
        return theme == THEME.DARK ? DARK : LIGHT;
    }
}
