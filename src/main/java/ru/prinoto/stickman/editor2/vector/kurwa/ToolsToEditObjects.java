/*
 * Turns clicks on four buttons into edits of the shared EditorPresenter: the fill-color, points
 * and tools buttons switch editor.mode and the active tool, and the delete button removes objects
 * through EditorUtils. Every click goes through onClick, which reads and writes the presenter's
 * mode, selection and session, then posts a RefreshEvent so subscribers redraw. The editor field
 * is assigned from outside and has to be set before the first click, because onClick uses it
 * without a null check.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.lifecycle.MutableLiveData;

import com.lansatro.animation2.R;

import state.EditorState;

import tools.BaseTool;
import tools.BezierTool;
import tools.ShapeSession;
import tools.SelectorTool;
import tools.ToolRegistry;

import shapes.ShapeEntry;

import org.greenrobot.eventbus.EventBus;

import utils.EditorUtils;

import editor.DeleteResult;
import editor.EditorPresenter;
import editor.RefreshEvent;
import editor.ToolMode;

public class ToolsToEditObjects extends FrameLayout implements View.OnClickListener {

    public final Button fillColorButton;
    public final Button pointsButton;
    public final Button toolsButton;
    public EditorPresenter editor;
    public final Button deleteButton;

    public static final int ACCENT_COLOR = Color.parseColor("#3d3dff");

    /**
     * Inflates the layout into this frame and sends all four buttons to the same onClick, which
     * tells them apart by view id.
     */
    public ToolsToEditObjects(Context context, AttributeSet attrs) {
        super(context, attrs);

        View.inflate(getContext(), R.layout.kurwa_object_ops, this);
        fillColorButton = findViewById(R.id.kurwa_fill_color);
        pointsButton = findViewById(R.id.kurwa_points);
        toolsButton = findViewById(R.id.kurwa_tools);
        deleteButton = findViewById(R.id.kurwa_delete);

        fillColorButton.setOnClickListener(this);
        pointsButton.setOnClickListener(this);
        toolsButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

    }

    /**
     * Only SEGMENT hides buttons, and no branch shows them again, so once hidden they stay hidden
     * whatever mode is passed later.
     */
    public void setMode(ToolMode toolMode) {
        if (toolMode == ToolMode.SEGMENT) {
            fillColorButton.setVisibility(View.GONE);
            pointsButton.setVisibility(View.GONE);
            toolsButton.setVisibility(View.GONE);
        }
    }

    // editor modes: 1 fill color, 2 stroke color, 3 points, 4 transform tools, 7 shape selection
    @Override
    public final void onClick(View v) {
        if (v.getId() == R.id.kurwa_fill_color) {
            editor.setSelecting(false);
            editor.clearSelection();
            // Toggle: from any mode other than 1 or 2 this enters 1, and pressing again while in 1
            // or 2 returns to 7; e.g. mode 4 goes to 1, mode 2 goes to 7.
            if (editor.mode != 1 && editor.mode != 2) {
                editor.mode = 1;
            } else {
                editor.mode = 7;
            }
        } else if (v.getId() == R.id.kurwa_points) {

            MutableLiveData<Boolean> pointsActive = editor.pointsActive;

            editor.setSelecting(false);

            // Points can only be edited on a selected shape, so without a selection the panel
            // falls back to mode 7 with the selector tool.
            if (!editor.hasSelection()) {
                editor.mode = 7;
                pointsActive.setValue(false);
                ToolRegistry.activate(SelectorTool.SELECTOR);
            } else {
                // A second press while already in mode 3 leaves point editing the same way.
                if (editor.mode == 3) {
                    editor.mode = 7;
                    pointsActive.setValue(false);
                    ToolRegistry.activate(SelectorTool.SELECTOR);
                } else {
                    editor.clearSelection();
                    editor.mode = 3;
                    pointsActive.setValue(true);

                    // Entering point editing activates the Bezier tool, gives it the current shape
                    // when there is one, marks it active and starts a fresh ShapeSession.
                    ToolRegistry.activate(SelectorTool.BEZIER);
                    BezierTool tool = (BezierTool) ToolRegistry.get(SelectorTool.BEZIER);

                    ShapeEntry activeShape = editor.currentShape();
                    if (activeShape != null) {
                        tool.setShape(activeShape);
                    }

                    tool.active = true;

                    editor.refreshScene();
                    editor.session = ShapeSession.create();
                }
            }
        } else if (v.getId() == R.id.kurwa_tools) {
            editor.setSelecting(false);
            editor.clearSelection();
            // Same toggle as the fill button, but only mode 4 counts as on: 4 goes to 7, anything
            // else goes to 4.
            if (editor.mode != 4) {
                editor.mode = 4;
            } else {
                editor.mode = 7;
            }
        } else if (v.getId() == R.id.kurwa_delete) {
            ToolMode toolMode = editor.toolMode;
            EditorUtils editorUtils = editor.editorUtils;
            EditorState state = editor.state;
            KurwaActivity activity = editor.activity;

            // In FREECUT mode a delete removes every item nextDeletion reports, but only when
            // canFreeCut allows it; commit runs before any removal.
            if (toolMode == ToolMode.FREECUT) {
                if (toolMode == ToolMode.FREECUT && editor.canFreeCut()) {
                    editor.commit();

                    // The loop ends when the state has no items left or when nextDeletion reports
                    // failure; a negative index means the current item is removed rather than one
                    // by position.
                    while (state.hasItems()) {
                        DeleteResult dr = editorUtils.nextDeletion(state);
                        if (!dr.success) {
                            break;
                        }
                        if (dr.index >= 0) {
                            editor.removeAt(dr.index);
                        } else {
                            editor.removeCurrent();
                        }
                    }
                    // After the cut, the editor goes back to mode 7 with a new session, and the
                    // freehand tool and the current tool lose their shape.
                    editor.mode = 7;
                    editor.pointsActive.setValue(false);

                    editor.session = ShapeSession.create();

                    ToolRegistry.activate(SelectorTool.FREEHAND);
                    BaseTool bz = (BezierTool) ToolRegistry.get(SelectorTool.FREEHAND);
                    bz.shape = null;
                    bz.active = false;

                    ToolRegistry.current().shape = null;

                    editor.afterEdit();

                    // The activity may be null, so the structure and appearance callbacks run only
                    // when it is present.
                    if (activity != null) {
                        activity.onStructureChanged();
                        activity.onAppearanceChanged();
                    }
                }
            } else if (state.hasItems() && !editor.isLocked()) {
                editor.commit();
                DeleteResult dr = editorUtils.nextDeletion(state);
                if (dr.success) {
                    if (dr.index >= 0) {
                        editor.removeAt(dr.index);
                    } else {
                        editor.removeCurrent();
                    }
                    if (activity != null) {
                        activity.onStructureChanged();
                        activity.onAppearanceChanged();
                    }
                }
            }
        }
        // Posted after every click, including clicks that changed nothing.
        EventBus.getDefault().post(new RefreshEvent());

    }


}
