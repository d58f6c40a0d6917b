/*
 * Hosts the editor's object action buttons (copy, move one step in the object order, slice and
 * flip) and applies each press to the presenter's shared EditorState. In that state, order is a
 * list of ObjectEntry items: type 1 points into shapes, type 2 points into sketchObjects, and
 * activeObject is a position in order. Every action that changes the state calls
 * presenter.pushUndo first, then changes the lists in place, then asks the activity to refresh
 * panels and redraw. presenter must be assigned before any button is pressed, because onClick
 * reads it without a null check.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import bv.LongClickFlipListener;

import com.lansatro.animation2.R;

import org.greenrobot.eventbus.EventBus;

import ir.SliceResult;

import state.EditorState;

import java.util.ArrayList;
import java.util.Collections;

import s1.ComparatorByIndex;

import w2.SliceAction;

import utils.EditorUtils;

import editor.DeleteResult;
import editor.EditorPresenter;
import editor.ObjectEntry;
import editor.ObjectRef;
import editor.RefreshEvent;
import editor.ToolMode;

import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

import dv.SketchObject;

import shapes.ShapeEntry;

import common.MathUtil;

import appcore.AppContext;

public class ToolsAssortedActions extends FrameLayout implements View.OnClickListener {
    public final Button copyButton;
    public final Button upButton;
    public final Button downButton;
    public final Button sliceButton;
    public final Button flipButton;

    public EditorPresenter presenter;

    public ToolsAssortedActions(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflation must come first, because the findViewById calls below look up children that
        // only exist once tools_assorted_actions has been added to this frame.
        inflate(getContext(), R.layout.tools_assorted_actions, this);

        copyButton = (Button) findViewById(R.id.object_actions_copy);
        upButton = (Button) findViewById(R.id.object_actions_up);
        downButton = (Button) findViewById(R.id.object_actions_down);
        sliceButton = (Button) findViewById(R.id.object_actions_slice);
        flipButton = findViewById(R.id.object_actions_flip);

        copyButton.setOnClickListener(this);
        upButton.setOnClickListener(this);
        downButton.setOnClickListener(this);
        sliceButton.setOnClickListener(this);
        flipButton.setOnClickListener(this);
        // The flip button also gets a long-click handler, built from this view and the value 6;
        // what that does is up to LongClickFlipListener.
        flipButton.setOnLongClickListener(new LongClickFlipListener(this, 6));
    }

    @Override
    public final void onClick(View v) {
        // Buttons are told apart by view id, and each branch reads presenter.state again, so it
        // works on the state as it is at this click.
        if (v.getId() == R.id.object_actions_copy) {
            KurwaActivity activity = presenter.activity;
            EditorState state = presenter.state;
            // Nothing happens, not even an undo entry, unless activeObject is a valid position in
            // order.
            if (EditorUtils.isValidIndex(state.activeObject, (ArrayList) state.order)) {
                presenter.pushUndo();
                ArrayList shapes = state.shapes;
                ArrayList sketches = (ArrayList) state.sketchObjects;
                ArrayList order = (ArrayList) state.order;
                int active = state.activeObject;
                // position of the copy in the object order, -1 when nothing was copied
                int copyPosition;
                if (EditorUtils.isValidIndex(active, order)) {
                    ObjectEntry entry = (ObjectEntry) order.get(active);
                    // The copy goes directly after the original in order; for example, with
                    // activeObject 2 the new entry is inserted at position 3, and later entries
                    // move back one.
                    copyPosition = active + 1;
                    int type = entry.type;
                    if (type == 1) {
                        int shapeIndex = entry.index;
                        // A stale shape index, a null entry or a null curve leaves copyPosition at
                        // -1, and the selection and redraw below are then skipped.
                        if (shapeIndex < 0 || shapeIndex >= shapes.size()) {
                            copyPosition = -1;
                        } else {
                            ShapeEntry shapeEntry = (ShapeEntry) shapes.get(entry.index);
                            if (shapeEntry == null) {
                                copyPosition = -1;
                            } else {
                                BezierCurve curve = shapeEntry.shape;
                                if (curve == null) {
                                    copyPosition = -1;
                                } else {
                                    BezierCurve curveCopy = curve.copy();
                                    // The duplicate is shifted 50 units along x, so it is not
                                    // drawn exactly over the original.
                                    curveCopy.shiftBy(50.0F, 0.0F);
                                    curveCopy.updatePath(true);
                                    // New curves are always appended to the end of shapes, so
                                    // after the add their index is shapes.size() - 1, and that is
                                    // what the new order entry records.
                                    shapes.add(new ShapeEntry(curveCopy, false));
                                    order.add(copyPosition, ObjectEntry.ofShape(shapes.size() - 1));
                                }
                            }
                        }
                    } else if (type != 2) {
                        copyPosition = -1;
                    } else {
                        int sketchIndex = entry.index;
                        if (sketchIndex >= 0 && sketchIndex < sketches.size()) {
                            SketchObject sketch = (SketchObject) sketches.get(entry.index);
                            if (sketch != null) {
                                // Sketch copies get the same 50-unit x offset but, unlike curve
                                // copies, are not marked dirty.
                                SketchObject sketchCopy = sketch.copy();
                                sketchCopy.translate(50.0F, 0.0F);
                                sketches.add(sketchCopy);
                                int sketchCopyIndex = sketches.size() - 1;
                                // The entry is filled in by hand with type 2 and the index of the
                                // sketch just appended.
                                ObjectEntry copyEntry = new ObjectEntry();
                                copyEntry.type = 2;
                                copyEntry.index = sketchCopyIndex;
                                order.add(copyPosition, copyEntry);
                            } else {
                                copyPosition = -1;
                            }
                        } else {
                            copyPosition = -1;
                        }
                    }
                } else {
                    copyPosition = -1;
                }
                // Only a successful copy becomes the selection; when the activity is null the
                // state still changes, but no panel refresh or redraw is asked for here.
                if (copyPosition >= 0) {
                    presenter.selectObject(copyPosition);
                    if (activity != null) {
                        activity.refreshPanels();
                        activity.redraw();
                    }
                }
            }
        } else if (v.getId() == R.id.object_actions_up) {
            EditorState state = presenter.state;
            ArrayList order = (ArrayList) state.order;
            int active = state.activeObject;
            // Up moves the active entry one position later in order; the guard keeps active + 1
            // inside the list, so with 3 entries an active index of 2 does nothing and records no
            // undo.
            if (active >= 0 && active < order.size() - 1) {
                presenter.pushUndo();
                presenter.moveActiveObjectTo(state.activeObject + 1);
            }
        } else if (v.getId() == R.id.object_actions_down) {
            EditorState state = presenter.state;
            ArrayList order = (ArrayList) state.order;
            int active = state.activeObject;
            // Down moves it one position earlier; active must be at least 1 so the target index
            // never drops below 0.
            if (active > 0 && active < order.size()) {
                presenter.pushUndo();
                presenter.moveActiveObjectTo(state.activeObject - 1);
            }
        } else if (v.getId() == R.id.object_actions_slice) {
            EditorState state = presenter.state;
            // Select-all is cleared first, whether or not a slice is found.
            presenter.setSelectAll(false);
            String modeName = String.valueOf(presenter.toolMode);
            int activeType = state.activeType;
            ArrayList shapes = state.shapes;
            ArrayList order = (ArrayList) state.order;
            // The entry log records the mode and the active indices before any decision is made.
            Log.e("SlicePresenter",
                    "onSliceClicked: entry mode=" + modeName + " activeType=" + MathUtil.typeName(activeType)
                    + " activeObject=" + state.activeObject + " activeShape=" + state.activeShape
                    + " activeBitmap=" + state.activeBitmap);
            ToolMode mode = presenter.toolMode;
            SliceAction action = null;
            // The labeled block lets the nested candidate searches leave at once with break
            // resolve when a SliceAction is found; action stays null outside CURVE mode or when no
            // slicer turns up.
            resolve:
            if (mode == ToolMode.CURVE) {
                int activeIndex = state.activeObject;
                if (activeIndex >= 0 && activeIndex < order.size()) {
                    BezierCurve activeCurve;
                    ArrayList curveTargets;
                    // First choice is the active shape as the slicer: it must be a curve
                    // (activeType 1), not in point editing, sliceable per canSlice, and
                    // findSliceTargets must return at least one object; the assignments inside the
                    // condition run only as far as the short-circuit gets.
                    if (state.activeType == 1 && presenter.hasActiveShape() && !presenter.isEditingPoints()
                            && EditorUtils.canSlice(activeCurve = presenter.getActiveShape())
                            && !(curveTargets = EditorUtils.findSliceTargets(presenter, state.activeObject, activeCurve)).isEmpty()) {
                        action = new SliceAction(curveTargets, state.activeObject, state.activeShape);
                    } else {
                        // otherwise look for a curve above or below that would slice the active object
                        ArrayList sketches = (ArrayList) state.sketchObjects;
                        if (state.activeObject >= 0 && state.activeObject < order.size()) {
                            ObjectEntry activeEntry = (ObjectEntry) order.get(state.activeObject);
                            int type = activeEntry.type;
                            if (type == 1) {
                                int shapeIndex = activeEntry.index;
                                if (shapeIndex >= 0 && shapeIndex < shapes.size()) {
                                    ShapeEntry activeShapeEntry = (ShapeEntry) shapes.get(shapeIndex);
                                    if (activeShapeEntry != null) {
                                        BezierCurve curve = activeShapeEntry.shape;
                                        if (curve != null && !curve.isEmpty()) {
                                            RectF activeBounds = EditorUtils.curveBounds(curve);
                                            // Candidates are scanned from the last order position
                                            // down to 0, so when several curves could cut the
                                            // active object, the one latest in order wins.
                                            for (int candidate = order.size() - 1; candidate >= 0; candidate--) {
                                                if (candidate != state.activeObject) {
                                                    ObjectEntry candidateEntry = (ObjectEntry) order.get(candidate);
                                                    if (candidateEntry.type == 1) {
                                                        int candidateShape = candidateEntry.index;
                                                        if (candidateShape >= 0 && candidateShape < shapes.size()) {
                                                            ShapeEntry candidateShapeEntry = (ShapeEntry) shapes.get(candidateShape);
                                                            if (candidateShapeEntry != null) {
                                                                BezierCurve candidateCurve = candidateShapeEntry.shape;
                                                                // Overlapping bounds is only a cheap prefilter; a
                                                                // candidate counts only if the active object's index
                                                                // appears among the ObjectRef targets it would cut.
                                                                if (EditorUtils.canSlice(candidateCurve)
                                                                        && RectF.intersects(EditorUtils.curveBounds(candidateCurve), activeBounds)) {
                                                                    ArrayList targets = EditorUtils.findSliceTargets(presenter, candidate, candidateCurve);
                                                                    int activeObject = state.activeObject;
                                                                    for (Object target : targets) {
                                                                        if (((ObjectRef) target).objectIndex == activeObject) {
                                                                            // slicerObject records the candidate's position in
                                                                            // order, and slicerShape its index in shapes.
                                                                            action = new SliceAction(targets, candidate, candidateShape);
                                                                            break resolve;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (type == 2) {
                                // An active sketch goes through the same candidate scan, using
                                // sketchBounds instead of curve bounds; null or empty bounds end
                                // the search with no action.
                                int sketchIndex = activeEntry.index;
                                if (sketchIndex >= 0 && sketchIndex < sketches.size()) {
                                    SketchObject sketch = (SketchObject) sketches.get(sketchIndex);
                                    RectF activeBounds = EditorUtils.sketchBounds(sketch);
                                    if (activeBounds != null && !activeBounds.isEmpty()) {
                                        for (int candidate = order.size() - 1; candidate >= 0; candidate--) {
                                            if (candidate != state.activeObject) {
                                                ObjectEntry candidateEntry = (ObjectEntry) order.get(candidate);
                                                if (candidateEntry.type == 1) {
                                                    int candidateShape = candidateEntry.index;
                                                    if (candidateShape >= 0 && candidateShape < shapes.size()) {
                                                        ShapeEntry candidateShapeEntry = (ShapeEntry) shapes.get(candidateShape);
                                                        if (candidateShapeEntry != null) {
                                                            BezierCurve candidateCurve = candidateShapeEntry.shape;
                                                            if (EditorUtils.canSlice(candidateCurve)
                                                                    && RectF.intersects(EditorUtils.curveBounds(candidateCurve), activeBounds)) {
                                                                ArrayList targets = EditorUtils.findSliceTargets(presenter, candidate, candidateCurve);
                                                                int activeObject = state.activeObject;
                                                                for (Object target : targets) {
                                                                    if (((ObjectRef) target).objectIndex == activeObject) {
                                                                        action = new SliceAction(targets, candidate, candidateShape);
                                                                        break resolve;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (action == null) {
                Log.e("SlicePresenter",
                        "onSliceClicked: no valid slice action activeType=" + MathUtil.typeName(state.activeType)
                        + " activeObject=" + state.activeObject + " activeShape=" + state.activeShape
                        + " activeBitmap=" + state.activeBitmap);
                // endSlice runs on every exit path of the slice branch, whether the slice
                // succeeded or failed.
                EditorUtils.endSlice(presenter);
            } else {
                int slicerObject = action.slicerObject;
                int slicerShape = action.slicerShape;
                // The targets are copied into a new list before sorting, so the action's own list
                // keeps its order.
                ArrayList targets = new ArrayList<>(action.targets);
                Log.e("SlicePresenter",
                        "onSliceClicked: resolved action slicerObject=" + slicerObject + " slicerShape=" + slicerShape
                        + " targets=" + targets.size());
                // The undo step is pushed only once a slicer has been found and before it is
                // deleted, so undo brings back the curve together with the unsliced targets.
                presenter.pushUndo();
                DeleteResult deleted;
                if (slicerObject >= 0 && slicerObject < order.size()) {
                    if (slicerShape >= 0 && slicerShape < shapes.size()) {
                        // The slicing curve is used up, so both its shape and its order entry are
                        // removed; removing from shapes moves every later shape down one slot,
                        // which is why shiftIndicesAfterRemoval gets the removed shape index and
                        // the order list.
                        shapes.remove(slicerShape);
                        order.remove(slicerObject);
                        EditorUtils.shiftIndicesAfterRemoval(slicerShape, order);
                        // For example, with 5 entries and slicerObject 4, order has 4 left after
                        // the removal, so nextActive is min(4, 3) = 3; an emptied order gives -1.
                        int nextActive = order.isEmpty() ? -1 : Math.min(slicerObject, order.size() - 1);
                        deleted = new DeleteResult(true, nextActive);
                    } else {
                        deleted = new DeleteResult(false, -1);
                    }
                } else {
                    deleted = new DeleteResult(false, -1);
                }
                if (!deleted.success) {
                    Log.e("SlicePresenter", "onSliceClicked: failed to delete slicer object");
                    EditorUtils.endSlice(presenter);
                } else {
                    // Targets are sorted with ComparatorByIndex(11) before replacement, and
                    // slicerObject is passed on as the position the removed slicer held in order.
                    Collections.sort(targets, new ComparatorByIndex(11));
                    SliceResult result = EditorUtils.replaceTargetsWithPieces(presenter, targets, slicerObject);
                    // A failed replacement only logs and ends the slice.
                    if (!result.success) {
                        Log.e("SlicePresenter", "onSliceClicked: failed to replace any targets with slice pieces");
                        EditorUtils.endSlice(presenter);
                    } else {
                        // On success the new pieces become the selection, and a toast reports
                        // result.slicedCount, shown only when the presenter has an activity.
                        EditorUtils.selectPieces(presenter, (ArrayList) result.pieces);
                        int slicedCount = result.slicedCount;
                        if (presenter.activity != null) {
                            String message = AppContext.context.getString(R.string.objects_were_sliced, Integer.valueOf(slicedCount));
                            Toast.makeText(AppContext.context, message, Toast.LENGTH_SHORT).show();
                        }
                        Log.e("SlicePresenter", "onSliceClicked: slice applied successfully targets=" + targets.size());
                        EditorUtils.endSlice(presenter);
                    }
                }
            }
        } else if (v.getId() == R.id.object_actions_flip) {
            KurwaActivity activity = presenter.activity;
            EditorState state = presenter.state;
            // Empty bounds for the active object mean there is nothing to flip, and no undo step
            // is recorded.
            if (!EditorUtils.activeBounds(state).isEmpty()) {
                presenter.pushUndo();
                boolean horizontal = presenter.flipHorizontal;
                float angle = presenter.flipAngle;
                RectF bounds = EditorUtils.activeBounds(state);
                if (!bounds.isEmpty()) {
                    // The matrix comes from the bounds, the presenter's flipHorizontal flag and
                    // flipAngle, and transformObject applies it to the entry at activeObject,
                    // whatever its type, with all three data lists passed in.
                    Matrix matrix = EditorUtils.flipMatrix(bounds, horizontal, angle);
                    if (state.hasActiveObject()) {
                        EditorUtils.transformObject((ObjectEntry) ((ArrayList) state.order).get(state.activeObject),
                                state.shapes, (ArrayList) state.sketchObjects, (ArrayList) state.bitmaps, matrix);
                    }
                    if (activity != null) {
                        activity.refreshPanels();
                        activity.redraw();
                    }
                }
            }
        }

        // Every click ends by passing a new RefreshEvent to the EventBus, including clicks whose
        // guards turned the action down.
        EventBus.getDefault().post(new RefreshEvent());
    }
}
