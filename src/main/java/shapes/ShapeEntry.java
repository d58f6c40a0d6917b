package shapes;

import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

/**
 * A curve of the vector editor's picture and whether it is among the picked objects.
 */
public class ShapeEntry {
    public BezierCurve shape;
    public boolean selected;

    public ShapeEntry(BezierCurve shape, boolean selected) {
        this.shape = shape;
        this.selected = selected;
    }
}
