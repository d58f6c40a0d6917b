package editor;

import java.util.List;

import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.tools.shapes.Cross;

/**
 * A curve a slicer cuts: its order position and shape index, with the slicer and the crossings
 * found between them.
 */
public class ObjectRef {
    public final int objectIndex;
    public final int shapeIndex;
    public final BezierCurve slicer;
    public final List<Cross> crosses;

    public ObjectRef(int objectIndex, int shapeIndex, BezierCurve slicer, List<Cross> crosses) {
        this.objectIndex = objectIndex;
        this.shapeIndex = shapeIndex;
        this.slicer = slicer;
        this.crosses = crosses;
    }
}
