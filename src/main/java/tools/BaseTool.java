package tools;

import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

import shapes.ShapeEntry;

/**
 * What a tool of the vector editor keeps between touches: the curve it is drawing, the object it
 * aims at, the shape it edits and whether it is at work.
 */
public class BaseTool {
    public BezierCurve state;
    public ShapeEntry target;
    public ShapeEntry shape;
    public boolean active;
}
