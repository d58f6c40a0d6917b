package ru.prinoto.stickman.units;

/**
 * Kinds of units a scene holds. Unit.getType() tells them apart, e.g. to draw speech bubbles with
 * their own drawer.
 */
public class UnitsFactory {

    public enum TYPE {
        UNIT,
        HANDLER,
        SPEECH_BUBBLE
    }

    private UnitsFactory() {
    }
}
