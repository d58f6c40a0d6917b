package editorwidgets;

/**
 * Which colour of a shape the side colour tool sets.
 */
public enum ColorTarget {
    FILL,
    STROKE
}
