package utils;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import dv.SketchObject;
import editor.DeleteResult;
import editor.EditorPresenter;
import editor.ObjectEntry;
import editor.ObjectRef;
import ir.SliceResult;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.tools.shapes.Cross;
import ru.prinoto.stickman.editor2.tools.shapes.Intersections;
import ru.prinoto.stickman.editor2.tools.shapes.Slices;
import shapes.ShapeEntry;
import state.EditorState;
import tools.SelectorTool;
import tools.ToolRegistry;

/**
 * Work on the vector editor's picture that the object panels share: what to delete next, slicing
 * curves by an open curve, bounds and transforms of objects.
 */
public class EditorUtils {

    private static final float SLICE_TOLERANCE = 0.5f;

    /**
     * Picked curves go first, last in order first; then the active object (index -1).
     */
    public DeleteResult nextDeletion(EditorState state) {
        for (int pos = state.order.size() - 1; pos >= 0; pos--) {
            ObjectEntry entry = state.order.get(pos);
            if (entry.type == 1 && isValidIndex(entry.index, state.shapes)
                    && state.shapes.get(entry.index) != null && state.shapes.get(entry.index).selected) {
                return new DeleteResult(true, pos);
            }
        }
        if (state.hasActiveObject()) {
            return new DeleteResult(true, -1);
        }
        return new DeleteResult(false, -1);
    }

    public static boolean isValidIndex(int index, List list) {
        return list != null && index >= 0 && index < list.size();
    }

    /**
     * Only an open curve of two or more points that does not cross itself can slice.
     */
    public static boolean canSlice(BezierCurve curve) {
        return curve != null && !curve.isClosed() && curve.pointsCount() >= 2
                && !Intersections.selfIntersect(curve, SLICE_TOLERANCE);
    }

    /**
     * The closed curves, other than the slicer's own entry, that the slicer crosses right through:
     * both its ends lie outside the curve and it crosses the outline an even number of times.
     */
    public static ArrayList<ObjectRef> findSliceTargets(EditorPresenter presenter, int slicerObject, BezierCurve slicer) {
        ArrayList<ObjectRef> targets = new ArrayList<>();
        EditorState state = presenter.state;
        for (int pos = 0; pos < state.order.size(); pos++) {
            ObjectEntry entry = state.order.get(pos);
            if (pos == slicerObject || entry.type != 1 || !isValidIndex(entry.index, state.shapes)) {
                continue;
            }
            ShapeEntry shapeEntry = state.shapes.get(entry.index);
            if (shapeEntry == null || shapeEntry.shape == null || shapeEntry.shape == slicer) {
                continue;
            }
            BezierCurve target = shapeEntry.shape;
            if (!target.isClosed() || target.pointsCount() < 2
                    || Intersections.inside(target, slicer.getFirstPoint())
                    || Intersections.inside(target, slicer.getLastPoint())) {
                continue;
            }
            List<Cross> crosses = Intersections.intersections(slicer, target, SLICE_TOLERANCE);
            if (!crosses.isEmpty() && crosses.size() % 2 == 0) {
                targets.add(new ObjectRef(pos, entry.index, slicer, crosses));
            }
        }
        return targets;
    }

    /**
     * Anchors and handles together; empty for a curve without points.
     */
    public static RectF curveBounds(BezierCurve curve) {
        RectF bounds = new RectF();
        boolean first = true;
        for (BezierPoint point : curve.getPoints()) {
            for (PointF p : new PointF[]{point, point.mControl1, point.mControl2}) {
                if (p == null) {
                    continue;
                }
                if (first) {
                    bounds.set(p.x, p.y, p.x, p.y);
                    first = false;
                } else {
                    bounds.union(p.x, p.y);
                }
            }
        }
        return bounds;
    }

    public static RectF sketchBounds(SketchObject sketch) {
        return sketch == null ? null : sketch.bounds();
    }

    /**
     * Leaves the slice tool for the selector and redraws.
     */
    public static void endSlice(EditorPresenter presenter) {
        if (ToolRegistry.isActive(SelectorTool.SLICE)) {
            ToolRegistry.activate(SelectorTool.SELECTOR);
        }
        presenter.onToolChanged();
    }

    /**
     * After the shape at removedShape left the shapes list, curve entries pointing past it move
     * down one.
     */
    public static void shiftIndicesAfterRemoval(int removedShape, List order) {
        for (Object o : order) {
            ObjectEntry entry = (ObjectEntry) o;
            if (entry.type == 1 && entry.index > removedShape) {
                entry.index--;
            }
        }
    }

    /**
     * Puts the pieces of each target in its place: the first piece takes the target's shape slot
     * and order position, the others follow it in order. The targets' positions were taken before
     * the slicer at slicerObject left the order, so later ones move down one. Targets must come
     * last position first.
     */
    public static SliceResult replaceTargetsWithPieces(EditorPresenter presenter, ArrayList targets, int slicerObject) {
        EditorState state = presenter.state;
        List<ShapeEntry> pieceEntries = new ArrayList<>();
        int slicedCount = 0;
        for (Object o : targets) {
            ObjectRef ref = (ObjectRef) o;
            int pos = ref.objectIndex > slicerObject ? ref.objectIndex - 1 : ref.objectIndex;
            if (!isValidIndex(pos, state.order) || state.order.get(pos).type != 1) {
                continue;
            }
            int shapeIndex = state.order.get(pos).index;
            if (!isValidIndex(shapeIndex, state.shapes) || state.shapes.get(shapeIndex) == null) {
                continue;
            }
            BezierCurve target = state.shapes.get(shapeIndex).shape;
            List<BezierCurve> pieces = Slices.slice(ref.slicer, target, ref.crosses);
            if (pieces.size() < 2) {
                continue;
            }
            for (int i = 0; i < pieces.size(); i++) {
                BezierCurve piece = pieces.get(i);
                piece.mFillColor = target.mFillColor;
                piece.mStrokeColor = target.mStrokeColor;
                piece.mStrokeWidth = target.mStrokeWidth;
                piece.updatePath(true);
                ShapeEntry pieceEntry = new ShapeEntry(piece, false);
                pieceEntries.add(pieceEntry);
                if (i == 0) {
                    state.shapes.set(shapeIndex, pieceEntry);
                } else {
                    state.shapes.add(pieceEntry);
                    state.order.add(pos + i, ObjectEntry.ofShape(state.shapes.size() - 1));
                }
            }
            slicedCount++;
        }
        List<Integer> positions = new ArrayList<>();
        for (int pos = 0; pos < state.order.size(); pos++) {
            ObjectEntry entry = state.order.get(pos);
            if (entry.type == 1 && isValidIndex(entry.index, state.shapes)
                    && pieceEntries.contains(state.shapes.get(entry.index))) {
                positions.add(pos);
            }
        }
        return new SliceResult(positions, slicedCount);
    }

    /**
     * Picks every piece and makes the first one active.
     */
    public static void selectPieces(EditorPresenter presenter, ArrayList pieces) {
        EditorState state = presenter.state;
        for (Object o : pieces) {
            ObjectEntry entry = state.order.get((Integer) o);
            state.shapes.get(entry.index).selected = true;
        }
        if (!pieces.isEmpty()) {
            presenter.selectObject((Integer) pieces.get(0));
        }
    }

    public static RectF activeBounds(EditorState state) {
        if (!state.hasActiveObject()) {
            return new RectF();
        }
        ObjectEntry entry = state.order.get(state.activeObject);
        if (entry.type == 1 && isValidIndex(entry.index, state.shapes)
                && state.shapes.get(entry.index) != null && state.shapes.get(entry.index).shape != null) {
            return curveBounds(state.shapes.get(entry.index).shape);
        } else if (entry.type == 2 && isValidIndex(entry.index, state.sketchObjects)
                && state.sketchObjects.get(entry.index) != null) {
            return state.sketchObjects.get(entry.index).bounds();
        } else if (entry.type == 3 && isValidIndex(entry.index, state.bitmaps)) {
            return new RectF(state.bitmaps.get(entry.index));
        }
        return new RectF();
    }

    public static void transformObject(ObjectEntry entry, ArrayList<ShapeEntry> shapes, ArrayList<SketchObject> sketches,
                                       ArrayList<RectF> bitmaps, Matrix matrix) {
        if (entry.type == 1 && isValidIndex(entry.index, shapes) && shapes.get(entry.index) != null
                && shapes.get(entry.index).shape != null) {
            BezierCurve curve = shapes.get(entry.index).shape;
            curve.transform(matrix);
            curve.updatePath(true);
        } else if (entry.type == 2 && isValidIndex(entry.index, sketches) && sketches.get(entry.index) != null) {
            sketches.get(entry.index).transform(matrix);
        } else if (entry.type == 3 && isValidIndex(entry.index, bitmaps)) {
            matrix.mapRect(bitmaps.get(entry.index));
        }
    }

    /**
     * A mirror about the centre of bounds, left-right when horizontal and top-bottom otherwise,
     * taken along an axis turned by angle degrees.
     */
    public static Matrix flipMatrix(RectF bounds, boolean horizontal, float angle) {
        float cx = bounds.centerX();
        float cy = bounds.centerY();
        Matrix matrix = new Matrix();
        matrix.setRotate(-angle, cx, cy);
        matrix.postScale(horizontal ? -1f : 1f, horizontal ? 1f : -1f, cx, cy);
        matrix.postRotate(angle, cx, cy);
        return matrix;
    }
}
