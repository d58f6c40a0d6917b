package tools;

import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

import shapes.ShapeEntry;

public class BezierTool extends BaseTool {

    public void setShape(ShapeEntry entry) {
        shape = entry;
        state = null;
    }

    /**
     * Toggles the point between sharp and smooth, as the curve editor's own Bezier tool does.
     */
    public static void smooth(BezierCurve curve, BezierPoint point) {
        ru.prinoto.stickman.editor2.tools.BezierTool.smoothSharpPoint(curve, point);
    }
}
