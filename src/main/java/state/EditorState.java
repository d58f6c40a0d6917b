/*
 * Keeps the vector editor's picture as lists plus selection indexes, and can build a separate copy
 * of itself for a saved state.
 */
package state;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import dv.SketchObject;
import editor.ObjectEntry;
import shapes.ShapeEntry;

/**
 * The vector editor's picture: curves, sketches and placed bitmaps, the order they are drawn in,
 * and the active object as a position in that order (-1 for none).
 */
public class EditorState {
    public final ArrayList<ShapeEntry> shapes = new ArrayList<>();
    public final List<SketchObject> sketchObjects = new ArrayList<>();
    public final List<RectF> bitmaps = new ArrayList<>();
    public final List<ObjectEntry> order = new ArrayList<>();

    public int activeObject = -1;
    public int activeType;
    public int activeShape = -1;
    public int activeBitmap = -1;

    public boolean hasItems() {
        return !order.isEmpty();
    }

    public boolean hasActiveObject() {
        // True only for an index inside order, so -1, or an index left past the end after entries
        // are removed, counts as no active object.
        return activeObject >= 0 && activeObject < order.size();
    }

    /**
     * Each shape and sketch goes through its own copy(), each rectangle becomes a new RectF, null
     * entries and null shapes stay null, and each order entry is rebuilt from its type and index,
     * so the copy's lists are not the same lists as this state's.
     */
    public EditorState copy() {
        EditorState copy = new EditorState();
        for (ShapeEntry entry : shapes) {
            copy.shapes.add(entry == null ? null
                    : new ShapeEntry(entry.shape == null ? null : entry.shape.copy(), entry.selected));
        }
        for (SketchObject sketch : sketchObjects) {
            copy.sketchObjects.add(sketch == null ? null : sketch.copy());
        }
        for (RectF bitmap : bitmaps) {
            copy.bitmaps.add(new RectF(bitmap));
        }
        for (ObjectEntry entry : order) {
            ObjectEntry e = new ObjectEntry();
            e.type = entry.type;
            e.index = entry.index;
            copy.order.add(e);
        }
        copy.activeObject = activeObject;
        copy.activeType = activeType;
        copy.activeShape = activeShape;
        copy.activeBitmap = activeBitmap;
        return copy;
    }
}
