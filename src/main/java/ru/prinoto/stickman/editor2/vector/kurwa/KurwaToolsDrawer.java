/*
 * Shows the button panel for picking a drawing tool in the curve editor. Each button click goes to
 * selectTool, which switches the active tool in ToolRegistry, commits pending editor work,
 * optionally records the last shape tool in default shared preferences, and posts a RefreshEvent.
 * updateToolStates does the reverse: it copies registry state back into button activation and icon
 * fill, and shows the panel only while the editor is in CURVE mode with an editable curve. The
 * panel therefore needs editor to be set; until then it stays hidden and tool changes go straight
 * to the registry.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.lansatro.animation2.R;

import org.greenrobot.eventbus.EventBus;

import tools.OvalTool;
import tools.RectangleTool;
import tools.SelectorTool;
import tools.ToolRegistry;

import editor.ToolMode;
import editor.EditorPresenter;
import editor.StatesEvent;
import editorui.ToolLongClickListener;
import editorui.ToolIconDrawable;
import editorui.OffsetLongClickListener;
import editor.RefreshEvent;

import appcore.AppContext;

public class KurwaToolsDrawer extends FrameLayout implements View.OnClickListener {

    public final Button backgroundButton;
    public final Button freeButton;
    public final Button shapeButton;
    public final Button eraserButton;
    public final Button holeButton;
    public final Button rectButton;
    public final Button ovalButton;
    public final Button lineButton;
    public final Button polygonButton;
    public final Button floodButton;
    public final Button sliceButton;
    /**
     * The icons stay null when their drawable fails to load; updateToolStates checks for that
     * before touching them.
     */
    public ToolIconDrawable rectIcon;
    public ToolIconDrawable ovalIcon;

    /**
     * May be null; selectTool then falls back to setting the registry directly.
     */
    public EditorPresenter editor;
    public OffsetLongClickListener offsetLongClickListener;

    public KurwaToolsDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(getContext(), R.layout.kurwa_tools_drawer, this);
        backgroundButton = findViewById(R.id.kurwa_tool_background);
        freeButton = findViewById(R.id.kurwa_tool_free);
        shapeButton = findViewById(R.id.kurwa_tool_shape);
        eraserButton = findViewById(R.id.kurwa_tool_eraser);
        holeButton = findViewById(R.id.kurwa_tool_hole);
        rectButton = findViewById(R.id.kurwa_tool_rect);
        ovalButton = findViewById(R.id.kurwa_tool_oval);
        lineButton = findViewById(R.id.kurwa_tool_line);
        polygonButton = findViewById(R.id.kurwa_tool_polygon);
        floodButton = findViewById(R.id.kurwa_tool_flood);
        sliceButton = findViewById(R.id.kurwa_tool_slice);

        float density = getResources().getDisplayMetrics().density;
        // mutate gives the icon its own drawable state, so changing it does not alter other users
        // of the same resource.
        Drawable rectDrawable = ContextCompat.getDrawable(getContext(), R.drawable.v3_draw_rect);
        if (rectDrawable != null) {
            rectIcon = new ToolIconDrawable(rectDrawable.mutate(), density);
            rectButton.setCompoundDrawablesWithIntrinsicBounds(null, rectIcon, null, null);
        }
        Drawable ovalDrawable = ContextCompat.getDrawable(getContext(), R.drawable.v3_draw_oval);
        if (ovalDrawable != null) {
            ovalIcon = new ToolIconDrawable(ovalDrawable.mutate(), density);
            ovalButton.setCompoundDrawablesWithIntrinsicBounds(null, ovalIcon, null, null);
        }

        backgroundButton.setOnClickListener(this);
        freeButton.setOnClickListener(this);
        shapeButton.setOnClickListener(this);
        eraserButton.setOnClickListener(this);
        holeButton.setOnClickListener(this);
        rectButton.setOnClickListener(this);
        ovalButton.setOnClickListener(this);
        lineButton.setOnClickListener(this);
        polygonButton.setOnClickListener(this);
        floodButton.setOnClickListener(this);
        sliceButton.setOnClickListener(this);

        // Most buttons share one long-click listener, while rect and oval each get their own
        // instance with a different index.
        ToolLongClickListener longClickListener = new ToolLongClickListener(this, 0);
        backgroundButton.setOnLongClickListener(longClickListener);
        freeButton.setOnLongClickListener(longClickListener);
        shapeButton.setOnLongClickListener(longClickListener);
        eraserButton.setOnLongClickListener(longClickListener);
        holeButton.setOnLongClickListener(longClickListener);
        rectButton.setOnLongClickListener(new ToolLongClickListener(this, 1));
        ovalButton.setOnLongClickListener(new ToolLongClickListener(this, 2));
        lineButton.setOnLongClickListener(longClickListener);
        polygonButton.setOnLongClickListener(longClickListener);
        floodButton.setOnLongClickListener(longClickListener);
        sliceButton.setOnLongClickListener(longClickListener);
    }

    /**
     * Tapping the already active tool turns it off and returns to the selector, so every button
     * acts as a toggle. The second argument is the tool to remember as the last shape tool, or
     * null to skip recording.
     */
    public final void selectTool(SelectorTool tool, SelectorTool drawToolType) {
        if (ToolRegistry.isActive(tool)) {
            if (editor != null) {
                editor.resetToSelector();
            } else {
                ToolRegistry.activate(SelectorTool.SELECTOR);
            }
            EventBus.getDefault().post(new RefreshEvent());
            return;
        }

        if (editor != null) {
            // Pending editor work is committed before another tool becomes active.
            editor.commitPending();
        }

        // Clearing the tool's state means a newly selected tool always starts from an empty state.
        ToolRegistry.get(tool).state = null;
        ToolRegistry.activate(tool);

        if (editor != null && drawToolType != null) {
            // Only the draw tools at these ordinals are remembered as the last shape tool
            switch (drawToolType.ordinal()) {
                case 1:
                case 2:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    // The enum name is stored, so the saved choice follows the constant rather
                    // than its position; apply writes in the background.
                    PreferenceManager.getDefaultSharedPreferences(AppContext.context)
                            .edit()
                            .putString("kurwa_last_shape_draw_tool", drawToolType.name())
                            .apply();
                    break;
                default:
                    break;
            }
        }

        // A refresh is posted on both the toggle-off and select paths so listeners can re-sync the
        // UI.
        EventBus.getDefault().post(new RefreshEvent());
    }

    public final void updateToolStates() {
        // Outside CURVE mode, with an uneditable curve or with no editor, the panel is hidden and
        // the buttons are left unchanged.
        boolean show = editor != null
                && editor.toolMode == ToolMode.CURVE
                && editor.isCurveEditable();
        setVisibility(show ? VISIBLE : GONE);
        if (!show) {
            return;
        }

        // The background button is always hidden and inactive here, even though onClick still
        // handles it.
        backgroundButton.setVisibility(GONE);
        backgroundButton.setActivated(false);
        freeButton.setActivated(ToolRegistry.isActive(SelectorTool.FREEHAND));
        shapeButton.setActivated(ToolRegistry.isActive(SelectorTool.SHAPE));
        eraserButton.setActivated(ToolRegistry.isActive(SelectorTool.ERASER));
        holeButton.setActivated(ToolRegistry.isActive(SelectorTool.HOLE));
        rectButton.setActivated(ToolRegistry.isActive(SelectorTool.RECTANGLE));
        if (rectIcon != null) {
            // The registry entry is cast to its concrete tool type to read filled. The icon is
            // invalidated only when the flag actually changes, which avoids needless redraws.
            boolean filled = ((RectangleTool) ToolRegistry.get(SelectorTool.RECTANGLE)).filled;
            if (rectIcon.filled != filled) {
                rectIcon.filled = filled;
                rectIcon.invalidateSelf();
            }
        }
        ovalButton.setActivated(ToolRegistry.isActive(SelectorTool.OVAL));
        if (ovalIcon != null) {
            boolean filled = ((OvalTool) ToolRegistry.get(SelectorTool.OVAL)).filled;
            if (ovalIcon.filled != filled) {
                ovalIcon.filled = filled;
                ovalIcon.invalidateSelf();
            }
        }
        lineButton.setActivated(ToolRegistry.isActive(SelectorTool.LINE));
        polygonButton.setActivated(ToolRegistry.isActive(SelectorTool.POLYGON));
        // The flood button reflects the FILL tool.
        floodButton.setActivated(ToolRegistry.isActive(SelectorTool.FILL));
        sliceButton.setActivated(ToolRegistry.isActive(SelectorTool.SLICE));
    }

    @Override
    public final void onClick(View view) {
        // The background button posts a StatesEvent and leaves the active tool unchanged.
        if (view.getId() == R.id.kurwa_tool_background) {
            EventBus.getDefault().post(new StatesEvent());
        } else if (view.getId() == R.id.kurwa_tool_free) {
            selectTool(SelectorTool.FREEHAND, SelectorTool.FREEHAND);
            return;
        } else if (view.getId() == R.id.kurwa_tool_shape) {
            selectTool(SelectorTool.SHAPE, SelectorTool.SHAPE);
            return;
        } else if (view.getId() == R.id.kurwa_tool_eraser) {
            // Eraser, hole and slice pass null, so they are never saved as the last shape tool.
            selectTool(SelectorTool.ERASER, null);
            return;
        } else if (view.getId() == R.id.kurwa_tool_hole) {
            selectTool(SelectorTool.HOLE, null);
            return;
        } else if (view.getId() == R.id.kurwa_tool_rect) {
            selectTool(SelectorTool.RECTANGLE, SelectorTool.RECTANGLE);
            return;
        } else if (view.getId() == R.id.kurwa_tool_oval) {
            selectTool(SelectorTool.OVAL, SelectorTool.OVAL);
            return;
        } else if (view.getId() == R.id.kurwa_tool_line) {
            selectTool(SelectorTool.LINE, SelectorTool.LINE);
            return;
        } else if (view.getId() == R.id.kurwa_tool_polygon) {
            selectTool(SelectorTool.POLYGON, SelectorTool.POLYGON);
            return;
        } else if (view.getId() == R.id.kurwa_tool_flood) {
            selectTool(SelectorTool.FILL, SelectorTool.FILL);
            return;
        } else if (view.getId() == R.id.kurwa_tool_slice) {
            selectTool(SelectorTool.SLICE, null);
        }
    }

    public void setOnDrawOffsetLongClickListener(OffsetLongClickListener listener) {
        this.offsetLongClickListener = listener;
    }
}
