package ru.prinoto.stickman.editor2.events;

/**
 * Posted by State when the vector editor switches background mode on or off.
 */
public class EditorStateUpdated {

    /**
     * Carries no data; subscribers react to the event type alone.
     */
    public EditorStateUpdated() {
    }

}
