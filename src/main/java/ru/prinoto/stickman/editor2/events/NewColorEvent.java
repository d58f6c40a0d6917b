package ru.prinoto.stickman.editor2.events;

/**
 * Posted by PickerFragment when the user confirms a color in the picker dialog.
 */
public class NewColorEvent {

    public NewColorEvent(int color) {
        this.color = color;
    }

    /**
     * Chosen color as an ARGB int; 0 means no color.
     */
    public int color;
}
