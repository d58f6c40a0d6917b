package ru.prinoto.stickman.editor2.events;

/**
 * Posted by PaletteFragment when the user picks the current drawing color.
 */
public class ColorEvent {

    public ColorEvent(int color) {
        this.color = color;
    }

    /**
     * Picked color as an ARGB int.
     */
    public int color;
}
