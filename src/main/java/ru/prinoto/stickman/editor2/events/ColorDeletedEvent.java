package ru.prinoto.stickman.editor2.events;

/**
 * Posted by PaletteFragment when the user deletes a custom color from the palette.
 */
public class ColorDeletedEvent {

    public ColorDeletedEvent(int color) {
        this.color = color;
    }

    /**
     * Deleted color as an ARGB int.
     */
    public int color;
}
