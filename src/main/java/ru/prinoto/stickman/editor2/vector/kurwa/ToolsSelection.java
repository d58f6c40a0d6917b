/*
 * Holds the selection tool buttons and turns each press into presenter calls: switching to the
 * precise selector or the color picker, stepping the selection backward or forward through
 * presenter.selectableObjects(), and cycling the onion mode. The tool switches share one sequence:
 * clear select-all, set currentTool to 5, clear the tool's target in ToolRegistry, activate it,
 * then call onToolChanged. presenter must be set before any click arrives.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lansatro.animation2.R;

import org.greenrobot.eventbus.EventBus;

import state.EditorState;

import java.util.ArrayList;

import kv.OnionMode;

import tools.SelectorTool;
import tools.ToolRegistry;

import editor.EditorPresenter;
import editor.RefreshEvent;

public class ToolsSelection extends FrameLayout implements View.OnClickListener {
    public final Button allButton;
    public final Button preciseButton;
    public final Button colorPickerButton;
    public final Button prevButton;
    public final Button nextButton;
    public final Button onionButton;

    public EditorPresenter presenter;

    public ToolsSelection(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated before the lookups so that the buttons exist.
        inflate(getContext(), R.layout.tools_selection, this);

        allButton = (Button) findViewById(R.id.selection_all);
        preciseButton = (Button) findViewById(R.id.selection_precise);
        colorPickerButton = (Button) findViewById(R.id.selection_color_picker);
        prevButton = (Button) findViewById(R.id.selection_prev);
        nextButton = (Button) findViewById(R.id.selection_next);
        onionButton = (Button) findViewById(R.id.selection_onion);


        // The all button is hidden and, unlike the others, is not given this click listener.
        allButton.setVisibility(GONE);

        preciseButton.setOnClickListener(this);
        colorPickerButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        onionButton.setOnClickListener(this);
        onionButton.setVisibility(VISIBLE);
    }

    @Override
    public final void onClick(View v) {
        if (v.getId() == R.id.selection_all) {
            presenter.setSelectAll(!presenter.isSelectAll());
        } else if (v.getId() == R.id.selection_precise) {
            // Precise selection ends any edit in progress first; the color picker branch below
            // does not.
            presenter.finishEditing();
            presenter.setSelectAll(false);
            presenter.currentTool = 5;
            presenter.freehandEnabled.setValue(Boolean.FALSE);
            SelectorTool tool = SelectorTool.PRECISE;
            // Clearing the tool's target before activate means it starts with no target left over
            // from an earlier use.
            ToolRegistry.get(tool).target = null;
            ToolRegistry.activate(tool);
            presenter.onToolChanged();
        } else if (v.getId() == R.id.selection_color_picker) {
            presenter.setSelectAll(false);
            presenter.currentTool = 5;
            presenter.freehandEnabled.setValue(Boolean.FALSE);
            SelectorTool tool = SelectorTool.COLOR_PICKER;
            ToolRegistry.get(tool).target = null;
            ToolRegistry.activate(tool);
            presenter.onToolChanged();
        } else if (v.getId() == R.id.selection_prev) {
            SelectorTool tool = SelectorTool.SELECTOR;
            KurwaActivity activity = presenter.activity;
            EditorState editorState = presenter.state;
            presenter.finishEditing();
            presenter.setSelectAll(false);
            ArrayList selectable = presenter.selectableObjects();
            if (!selectable.isEmpty()) {
                int active = editorState.activeObject;
                // selectable holds order positions as Integers; with [2, 5, 7] and active 2,
                // position is 0 and (3 + 0 - 1) % 3 = 2 selects 7, wrapping to the end, and adding
                // the size keeps the value non-negative before the modulo.
                int position = active >= 0 ? selectable.indexOf(Integer.valueOf(active)) : 0;
                // step back cyclically, or take the first one when nothing is active
                presenter.selectObject((Integer) selectable.get(editorState.activeObject >= 0
                        ? (selectable.size() + (position - 1)) % selectable.size() : 0));
                // After stepping, the plain selector tool is activated again.
                presenter.currentTool = 5;
                ToolRegistry.activate(tool);
                if (activity != null) {
                    activity.refreshPanels();
                    activity.redraw();
                }
            }
        } else if (v.getId() == R.id.selection_next) {
            SelectorTool tool = SelectorTool.SELECTOR;
            KurwaActivity activity = presenter.activity;
            presenter.finishEditing();
            presenter.setSelectAll(false);
            ArrayList selectable = presenter.selectableObjects();
            if (!selectable.isEmpty()) {
                // With [2, 5, 7], active 7 gives index 2 and (2 + 1) % 3 = 0, wrapping round to 2;
                // a negative active value gives -1 + 1 = 0, the first entry.
                int active = presenter.state.activeObject;
                // step forward cyclically, or take the first one when nothing is active
                presenter.selectObject((Integer) selectable.get(
                        ((active >= 0 ? selectable.indexOf(Integer.valueOf(active)) : -1) + 1) % selectable.size()));
                presenter.currentTool = 5;
                ToolRegistry.activate(tool);
                if (activity != null) {
                    activity.refreshPanels();
                    activity.redraw();
                }
            }
        } else if (v.getId() == R.id.selection_onion) {
            OnionMode mode = presenter.onionMode;
            boolean onFlag = presenter.hasReference;
            // switch to the next onion mode
            OnionMode onionMode;
            // NONE moves to PARTS, PARTS moves to REFERENCE only when hasReference is set, and
            // every other case goes back to NONE.
            if (mode == OnionMode.NONE) {
                onionMode = OnionMode.PARTS;
            } else if (mode != OnionMode.PARTS || !onFlag) {
                onionMode = OnionMode.NONE;
            } else {
                onionMode = OnionMode.REFERENCE;
            }
            presenter.setOnionMode(onionMode);
        }

        // As in the other tool panels, a RefreshEvent follows every click.
        EventBus.getDefault().post(new RefreshEvent());
    }
}
