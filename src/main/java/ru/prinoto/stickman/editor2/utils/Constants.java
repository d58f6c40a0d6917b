package ru.prinoto.stickman.editor2.utils;

/**
 * Switches of the vector tools.
 */
public class Constants {

    /**
     * Scaling through the bounding box keeps the aspect ratio.
     */
    public static final boolean KEEP_RATIO = false;

    /**
     * Bezier control handles are neither drawn nor grabbed.
     */
    public static final boolean NO_CONTROL_POINTS = false;

    /**
     * Dragged points keep their control handles instead of being smoothed.
     */
    public static final boolean NO_SMOOTHING = false;

    /**
     * The stroke width follows the bounding box scaling.
     */
    public static final boolean SCALE_BORDER = true;

    /**
     * Stroke colour of the speed curve in the variable speed editor.
     */
    public static final int VAR_SPEED_BEZIER_COLOR = 0xFF33B5E5;
}
