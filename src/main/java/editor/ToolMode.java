package editor;

/**
 * What the vector editor works on: curves, the segments of one curve, or a free cut.
 */
public enum ToolMode {
    CURVE,
    SEGMENT,
    FREECUT
}
