/*
 * Keeps the picture and the selection in one EditorState: an order list whose entries point by
 * type and index into the shapes, sketch and bitmap lists, plus the active order position with its
 * type, shape index and bitmap index. Each tool switch first calls finishEditing, so a curve the
 * current tool has drawn joins the picture before the tool changes. Screen updates go through the
 * activity's refreshPanels, redraw or onStructureChanged, and happen only while an activity is
 * attached.
 */
package editor;

import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.google.common.collect.Iterables;

import kv.OnionMode;
import panel.ColorState;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.vector.kurwa.KurwaActivity;
import shapes.ShapeEntry;
import state.EditorState;
import style.ShapeStyle;
import tools.BaseTool;
import tools.SelectorTool;
import tools.ShapeSession;
import tools.ToolRegistry;
import utils.EditorUtils;

/**
 * The multi-object vector editor the tool panels drive: the picture in state, the active object
 * and point, the panel mode (1 fill colour, 2 stroke colour, 3 points, 4 transform tools,
 * 7 shape selection), the tool mode, freehand and states switches, and the undo snapshots.
 */
public class EditorPresenter {
    /**
     * Once more than 50 snapshots are held the oldest is dropped, which caps the undo history.
     */
    private static final int MAX_UNDO = 50;

    public KurwaActivity activity;
    public final EditorState state = new EditorState();
    public final EditorUtils editorUtils = new EditorUtils();
    public final ArrayList<EditorState> undoStates = new ArrayList<>();

    public int mode = 7;
    public ToolMode toolMode = ToolMode.CURVE;
    public int currentTool;
    /**
     * An id from the active curve's points, not a list position; -1 means no point is selected.
     */
    public int selectedPoint = -1;

    public final MutableLiveData<Boolean> freehandEnabled = new MutableLiveData<>(Boolean.FALSE);
    public final MutableLiveData<Boolean> pointsActive = new MutableLiveData<>(Boolean.FALSE);
    public final MutableLiveData<Boolean> statesModeData = new MutableLiveData<>(Boolean.FALSE);

    public OnionMode onionMode = OnionMode.NONE;
    public boolean hasReference;
    public boolean statesHidden;
    public boolean locked;
    public boolean flipHorizontal = true;
    public float flipAngle;
    public ShapeSession session = ShapeSession.create();

    /**
     * Records the flag last written to every shape entry by setSelectAll; entries added later keep
     * their own flag.
     */
    private boolean mSelectAll;
    private boolean mSelecting;

    public boolean isSelectAll() {
        return mSelectAll;
    }

    /**
     * Picks or unpicks every curve.
     */
    public void setSelectAll(boolean selectAll) {
        mSelectAll = selectAll;
        for (ShapeEntry entry : state.shapes) {
            if (entry != null) {
                entry.selected = selectAll;
            }
        }
    }

    public void setSelecting(boolean selecting) {
        mSelecting = selecting;
    }

    /**
     * Drops the picked curves and the selected point; the active object stays.
     */
    public void clearSelection() {
        setSelectAll(false);
        selectedPoint = -1;
    }

    public boolean hasSelection() {
        // Answers from the active order position, not from the curves that setSelectAll marks.
        return state.hasActiveObject();
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isCurveEditable() {
        return toolMode == ToolMode.CURVE && !locked;
    }

    public boolean canFreeCut() {
        return toolMode == ToolMode.FREECUT && !locked;
    }

    public boolean isEditingPoints() {
        return mode == 3;
    }

    public boolean isStatesMode() {
        return Boolean.TRUE.equals(statesModeData.getValue());
    }

    public boolean isFreehandActive() {
        // The switch alone is not enough: the FREEHAND tool must also be the one the registry has
        // active.
        return Boolean.TRUE.equals(freehandEnabled.getValue()) && ToolRegistry.isActive(SelectorTool.FREEHAND);
    }

    /**
     * A curve the active tool has drawn (two points or more) joins the picture as the active
     * object; the tool then starts empty.
     */
    public void finishEditing() {
        mSelecting = false;
        BaseTool tool = ToolRegistry.current();
        // The curve is taken out of the tool before the size check, so a curve of one point is
        // discarded as well and the tool restarts empty.
        BezierCurve drawn = tool.state;
        tool.state = null;
        if (drawn != null && drawn.pointsCount() >= 2) {
            // The snapshot is taken before the curve is added, so going back to it gives the
            // picture without that curve.
            pushUndo();
            drawn.updatePath(true);
            state.shapes.add(new ShapeEntry(drawn, false));
            // The new curve goes last in both lists: with 3 shapes and 5 order entries it gets
            // shape index 3 and becomes active at order position 5.
            state.order.add(ObjectEntry.ofShape(state.shapes.size() - 1));
            selectObject(state.order.size() - 1);
        }
    }

    public void commitPending() {
        finishEditing();
    }

    /**
     * Ends the edit in progress and keeps a snapshot to go back to.
     */
    public void commit() {
        finishEditing();
        // This snapshot is taken after finishEditing, so the newest one already holds any curve
        // that was just added.
        pushUndo();
    }

    public void pushUndo() {
        undoStates.add(state.copy());
        // remove(0) drops the oldest snapshot and shifts the rest, so 51 entries go back to 50.
        if (undoStates.size() > MAX_UNDO) {
            undoStates.remove(0);
        }
    }

    public void afterEdit() {
        // Without a valid active object every active field is set back to its none value, so a
        // stale type or index is not read later.
        if (!state.hasActiveObject()) {
            state.activeObject = -1;
            state.activeType = 0;
            state.activeShape = -1;
            state.activeBitmap = -1;
        }
        selectedPoint = -1;
        refreshScene();
    }

    /**
     * Unlike selectTool, currentTool keeps its value and no panel refresh or redraw follows.
     */
    public void resetToSelector() {
        finishEditing();
        freehandEnabled.setValue(Boolean.FALSE);
        ToolRegistry.activate(SelectorTool.SELECTOR);
    }

    public void selectTool() {
        finishEditing();
        freehandEnabled.setValue(Boolean.FALSE);
        currentTool = 5;
        ToolRegistry.activate(SelectorTool.SELECTOR);
        onToolChanged();
    }

    public void startFreehand() {
        finishEditing();
        setSelectAll(false);
        currentTool = 1;
        // Finishing only empties the current tool, so the freehand tool's own curve is cleared
        // here and a new stroke never continues an old one.
        ToolRegistry.get(SelectorTool.FREEHAND).state = null;
        ToolRegistry.activate(SelectorTool.FREEHAND);
        freehandEnabled.setValue(Boolean.TRUE);
        onToolChanged();
    }

    public void stopFreehand() {
        finishEditing();
        freehandEnabled.setValue(Boolean.FALSE);
        // currentTool goes to 0 only when freehand was the active tool; any other tool picked in
        // the meantime stays.
        if (ToolRegistry.isActive(SelectorTool.FREEHAND)) {
            currentTool = 0;
            ToolRegistry.activate(SelectorTool.SELECTOR);
        }
        onToolChanged();
    }

    public void onToolChanged() {
        if (activity != null) {
            activity.refreshPanels();
            activity.redraw();
        }
    }

    public void refreshScene() {
        if (activity != null) {
            activity.redraw();
        }
    }

    public void setOnionMode(OnionMode onionMode) {
        this.onionMode = onionMode;
        refreshScene();
    }

    /**
     * Order positions of the objects that are there to select.
     */
    public ArrayList<Integer> selectableObjects() {
        ArrayList<Integer> positions = new ArrayList<>();
        for (int pos = 0; pos < state.order.size(); pos++) {
            ObjectEntry entry = state.order.get(pos);
            boolean present;
            // An entry counts only when its index is in range: shapes also need a non-null entry
            // holding a curve, sketches a non-null object, bitmaps just the index, and types other
            // than 1 to 3 never count.
            if (entry.type == 1) {
                present = EditorUtils.isValidIndex(entry.index, state.shapes) && state.shapes.get(entry.index) != null
                        && state.shapes.get(entry.index).shape != null;
            } else if (entry.type == 2) {
                present = EditorUtils.isValidIndex(entry.index, state.sketchObjects)
                        && state.sketchObjects.get(entry.index) != null;
            } else {
                present = entry.type == 3 && EditorUtils.isValidIndex(entry.index, state.bitmaps);
            }
            if (present) {
                positions.add(pos);
            }
        }
        // Yields order positions, for example [0, 2] when the entry at position 1 points past the
        // end of its list.
        return positions;
    }

    public void selectObject(int position) {
        // An out-of-range position leaves the current selection as it was.
        if (!EditorUtils.isValidIndex(position, state.order)) {
            return;
        }
        ObjectEntry entry = state.order.get(position);
        state.activeObject = position;
        state.activeType = entry.type;
        // Each of these holds a list index only for its own type and -1 otherwise, so a sketch
        // sets neither.
        state.activeShape = entry.type == 1 ? entry.index : -1;
        state.activeBitmap = entry.type == 3 ? entry.index : -1;
        selectedPoint = -1;
    }

    /**
     * Moves the active entry to another order position, so it is drawn above or below the others.
     */
    public void moveActiveObjectTo(int position) {
        if (!state.hasActiveObject() || !EditorUtils.isValidIndex(position, state.order)) {
            return;
        }
        // Remove, then insert: in A B C D E, moving B from 1 to 3 gives A C D B E. The range check
        // uses the size before removal, so the last index still works and the entry is appended.
        ObjectEntry entry = state.order.remove(state.activeObject);
        state.order.add(position, entry);
        state.activeObject = position;
        if (activity != null) {
            activity.refreshPanels();
            activity.redraw();
        }
    }

    public ShapeEntry currentShape() {
        if (!state.hasActiveObject()) {
            return null;
        }
        ObjectEntry entry = state.order.get(state.activeObject);
        // Null when the active entry is a sketch or a bitmap, or when its shape index is out of
        // range.
        if (entry.type != 1 || !EditorUtils.isValidIndex(entry.index, state.shapes)) {
            return null;
        }
        return state.shapes.get(entry.index);
    }

    public boolean hasActiveShape() {
        return getActiveShape() != null;
    }

    public BezierCurve getActiveShape() {
        ShapeEntry entry = currentShape();
        return entry == null ? null : entry.shape;
    }

    public BezierCurve findSelectedShape() {
        return getActiveShape();
    }

    /**
     * The active curve; without one a new empty curve joins the picture and becomes active.
     */
    public BezierCurve shapeOrCreate() {
        BezierCurve curve = getActiveShape();
        // Unlike finishEditing, no undo snapshot is pushed before the new curve joins the picture.
        if (curve == null) {
            curve = new BezierCurve();
            state.shapes.add(new ShapeEntry(curve, false));
            state.order.add(ObjectEntry.ofShape(state.shapes.size() - 1));
            selectObject(state.order.size() - 1);
        }
        return curve;
    }

    /**
     * Removes the object at an order position with its data; entries after it in the same list
     * move down one, and the active object is dropped when it was the one removed.
     */
    public void removeAt(int position) {
        if (!EditorUtils.isValidIndex(position, state.order)) {
            return;
        }
        ObjectEntry entry = state.order.remove(position);
        // The data list follows the entry type; any type other than 1 or 2 is taken as a bitmap.
        List data = entry.type == 1 ? state.shapes : entry.type == 2 ? state.sketchObjects : state.bitmaps;
        // When the index is already out of range only the order entry goes, and no other index is
        // shifted.
        if (EditorUtils.isValidIndex(entry.index, data)) {
            data.remove(entry.index);
            // Keeps the other entries aimed at the same objects: removing shape 2 turns entries
            // for shapes 3 and 4 into 2 and 3, while sketch and bitmap indexes stay.
            for (ObjectEntry other : state.order) {
                if (other.type == entry.type && other.index > entry.index) {
                    other.index--;
                }
            }
        }
        // The active position follows the shorter order list: a later one moves down one, so 4
        // becomes 3, and an earlier one is selected again so its indexes pick up any shift; both
        // paths also clear the selected point.
        if (state.activeObject == position) {
            state.activeObject = -1;
            state.activeType = 0;
            state.activeShape = -1;
            state.activeBitmap = -1;
            selectedPoint = -1;
        } else if (state.activeObject > position) {
            selectObject(state.activeObject - 1);
        } else if (state.hasActiveObject()) {
            selectObject(state.activeObject);
        }
    }

    public void removeCurrent() {
        removeAt(state.activeObject);
    }

    /**
     * Forgets a selected point id that the active curve no longer has.
     */
    public void prepareNavigation() {
        BezierCurve curve = getActiveShape();
        // Also clears the point when there is no active curve, so nextPoint only ever searches for
        // an id the curve has.
        if (curve == null || !curve.getPointById(selectedPoint).isPresent()) {
            selectedPoint = -1;
        }
    }

    /**
     * Steps to the next point of the active curve, wrapping round; with none selected the walk
     * starts from the first point.
     */
    public void nextPoint() {
        prepareNavigation();
        BezierCurve curve = getActiveShape();
        if (curve == null || curve.getPoints().isEmpty()) {
            selectedPoint = -1;
        } else {
            List<BezierPoint> points = curve.getPoints();
            // With nothing selected the search stops at the first point, so the step lands on the
            // second: for ids 7, 8 and 9 the result is 8, with 9 selected it wraps round to 7, and
            // a curve of one point gives that point again.
            int selected = selectedPoint == -1 ? points.get(0).mId : selectedPoint;
            Iterator<BezierPoint> iterator = Iterables.cycle(points).iterator();
            // The cycling search ends only because prepareNavigation left -1 or an id present in
            // the curve.
            while (iterator.next().mId != selected) {
            }
            selectedPoint = iterator.next().mId;
        }
        if (activity != null) {
            activity.onStructureChanged();
        }
    }

    /**
     * The colours of the active curve while a colour tab (mode 1 fill, 2 stroke) is open.
     */
    public ColorState colorState() {
        BezierCurve curve = getActiveShape();
        // Without an active curve the style is all zeros and visible is false; the mode is passed
        // on in both cases.
        boolean visible = curve != null && (mode == 1 || mode == 2);
        ShapeStyle style = curve == null ? new ShapeStyle(0, 0, 0f)
                : new ShapeStyle(curve.mFillColor, curve.mStrokeColor, curve.mStrokeWidth);
        return new ColorState(visible, style, mode);
    }
}
