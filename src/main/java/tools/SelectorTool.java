package tools;

/**
 * The kinds of tool the vector editor's panels switch between; ToolRegistry keeps one tool per
 * kind. The draw tools the tool drawer remembers as the last shape tool sit at ordinals 1, 2 and
 * 5 to 9.
 */
public enum SelectorTool {
    SELECTOR,
    FREEHAND,
    SHAPE,
    ERASER,
    HOLE,
    RECTANGLE,
    OVAL,
    LINE,
    POLYGON,
    FILL,
    SLICE,
    BEZIER,
    SMUDGE,
    PRECISE,
    COLOR_PICKER
}
