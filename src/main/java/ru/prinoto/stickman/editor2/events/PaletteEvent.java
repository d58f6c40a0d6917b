package ru.prinoto.stickman.editor2.events;

/**
 * Posted by KurwaColorsPanel to select a color in the palette without changing the curve.
 */
public class PaletteEvent {

    public PaletteEvent(int color) {
        this.color = color;
    }

    /**
     * Color to select, without alpha.
     */
    public int color;
}
