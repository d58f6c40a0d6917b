package ru.prinoto.stickman.editor2.vector.kurwa.events;

/**
 * Posted by KurwaColorsPanel when a seek bar changes the stroke width or opacity of the curve.
 */
public class OnCurvePropsChanged {

    /**
     * Creates an event with zero values; the poster fills every field.
     */
    public OnCurvePropsChanged() {
    }

    /**
     * Stroke width of the curve.
     */
    public float strokeWidth;

    /**
     * Fill color of the curve, alpha included.
     */
    public int fillColor;

    /**
     * Stroke color of the curve, alpha included.
     */
    public int strokeColor;
}
