package w2;

import java.util.ArrayList;

/**
 * A slice to apply: the curves it cuts, and the order position and shape index of the slicer.
 */
public class SliceAction {
    public final ArrayList targets;
    public final int slicerObject;
    public final int slicerShape;

    public SliceAction(ArrayList targets, int slicerObject, int slicerShape) {
        this.targets = targets;
        this.slicerObject = slicerObject;
        this.slicerShape = slicerShape;
    }
}
