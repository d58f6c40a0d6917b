package tools;

/**
 * The drawing tools of the bone paper: freehand pen and eraser, the shapes, freehand brush fill
 * and the bucket.
 */
public enum DrawTool {
    PEN,
    ERASER,
    LINE,
    RECTANGLE,
    CIRCLE,
    BRUSHFILL,
    BUCKET
}
