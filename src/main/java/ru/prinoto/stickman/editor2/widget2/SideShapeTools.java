/*
 * Side panel of shape-editing buttons that act on the Bezier command currently selected through
 * ToolsManager, changing the drawing through the shared CommandsManager.sInstance. A click is
 * routed by view id in onClick; steps that change the model first call commitUndo so they can be
 * undone, and most branches end by posting ModelUpdated on the default EventBus. A nested
 * SideColorTools, which gets this panel as its host, edits fill or stroke color. show, hide and
 * enablePanel switch between the open panel, the small open button and the lid, and updateWidgets
 * refreshes the buttons from the selection and the current tool.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.lansatro.fingerpaint.R;

import java.util.List;

import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.events.ModelUpdated;
import ru.prinoto.stickman.editor2.tools.SmudgeTool;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.ToolsManager.TOOL;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.tools.shapes.Cross;
import ru.prinoto.stickman.editor2.tools.shapes.Intersections;
import ru.prinoto.stickman.editor2.tools.shapes.Slices;
import ru.prinoto.stickman.editor2.vector.CommandsManager;

public class SideShapeTools extends FrameLayout implements View.OnClickListener {
    private static final String TAG = "st.tools";
    private View mPrimaryPanel;
    private ImageButton mOpen;
    private ImageButton mMainLid;
    /**
     * Color sub-panel opened by the fill and stroke buttons; initView sets its mHost back to this
     * panel.
     */
    public SideColorTools mSideColorTools;

    private ImageButton mLevelUp;
    private ImageButton mLevelDown;
    private ImageButton mEdit;
    private ImageButton mCopy;
    private ImageButton mDelete;
    private ImageButton mFillColor;
    private ImageButton mStrokeColor;
    private Button mSlice;
    private Button mSmudge;


    public SideShapeTools(Context context) {
        super(context);
        initView();
    }

    public SideShapeTools(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Every view is looked up inside the inflated side_shape_tool layout, so the layout must
     * contain each of these ids.
     */
    private void initView() {
        inflate(getContext(), R.layout.side_shape_tool, this);
        mLevelUp = (ImageButton) findViewById(R.id.level_up);
        mLevelDown = (ImageButton) findViewById(R.id.level_down);
        mEdit = (ImageButton) findViewById(R.id.edit);
        mCopy = (ImageButton) findViewById(R.id.copy);
        mDelete = (ImageButton) findViewById(R.id.delete);
        mFillColor = (ImageButton) findViewById(R.id.fill_color);
        mSlice = (Button) findViewById(R.id.slice);
        mSmudge = (Button) findViewById(R.id.smudge);

        mPrimaryPanel = findViewById(R.id.side_shape_tools_primary);
        mOpen = (ImageButton) findViewById(R.id.side_shape_tools_open);
        mMainLid = (ImageButton) findViewById(R.id.lid1);
        mStrokeColor = (ImageButton) findViewById(R.id.stroke_color);
        mSideColorTools = (SideColorTools) findViewById(R.id.side_color_tools);
        mSideColorTools.mHost = this;

        // All eleven buttons share this object as their click listener, and onClick tells them
        // apart by view id.
        for (View v : new View[]{mLevelUp, mLevelDown, mEdit, mCopy, mDelete, mFillColor,
                mStrokeColor, mMainLid, mOpen, mSlice, mSmudge}) {
            v.setOnClickListener(this);
        }
    }

    /**
     * The lid is shown only while the panel is disabled; clicking it with nothing selected hides
     * the panel.
     */
    public void enablePanel(boolean yes) {
        updateWidgets();

        mMainLid.setVisibility(yes ? GONE : VISIBLE);
        mSideColorTools.setEnabled(yes);
    }

    /**
     * Called before each change to the model, so that change becomes one undo step.
     */
    private void commitUndo() {
        CommandsManager.sInstance.commitToUndoManager();
    }

    @Override
    public void onClick(View view) {

        CommandsManager manager = CommandsManager.sInstance;

        int id = view.getId();
        // The open button works with no selection; with no selection the lid only hides the panel
        // and the other buttons do nothing.
        if (id == R.id.side_shape_tools_open) {
            show();
        } else if (selected() == null) {
            if (id == R.id.lid1) {
                hide();
            }
        } else if (id == R.id.level_up) {
            commitUndo();
            manager.goUp(selected());
        } else if (id == R.id.level_down) {
            commitUndo();
            manager.goDown(selected());
        } else if (id == R.id.edit) {
            BezierCommand c = selected();
            if (ToolsManager.is(TOOL.BEZIER)) {
                ToolsManager.setTool(TOOL.SELECTOR).startEditCommand(c);
                updateWidgets();
            } else {
                ToolsManager.setTool(TOOL.BEZIER).startEditCommand(c);
                updateWidgets();
            }
        }
        else if (id == R.id.delete) {
            commitUndo();
            manager.deleteCommand(ToolsManager.getCurrentTool().mCommand);
        } else if (id == R.id.copy) {
            commitUndo();

            BezierCommand copyC = manager.copyCurrent(ToolsManager.getCurrentTool().mCommand);
            // The copy becomes the selector's command, so it is the selection after the click.
            ToolsManager.setTool(TOOL.SELECTOR).mCommand = copyC;

        } else if (id == R.id.fill_color) {

            if (flipColorTools(SideColorTools.MODE.FILL)) {
                mSideColorTools.updateWidgets();
            }

        } else if (id == R.id.stroke_color) {
            if (flipColorTools(SideColorTools.MODE.STROKE)) {
                mSideColorTools.updateWidgets();
            }
        } else if (id == R.id.slice) {
            BezierCommand cutCommand = selected();
            if (cutCommand == null) {
                return;
            }
            // Slicing needs a shape directly below the cutting curve; a return from this branch
            // also skips the ModelUpdated post at the end.
            if (!manager.canGoDown(cutCommand)) {
                Log.w(TAG, "No commands below");
                return;
            }
            // can slice only if the target curve is closed and there are no self-intersection
            // in the sliced curve
            BezierCommand shapeCommand = (BezierCommand) manager.below(cutCommand);
            if (!shapeCommand.mCurve.isClosed()) {
                Log.d(TAG, "Target curve not closed");
                return;
            }
            slice(cutCommand, shapeCommand);
        } else if (id == R.id.smudge) {
            BezierCommand command = selected();
            SmudgeTool tool = (SmudgeTool) ToolsManager.setTool(TOOL.SMUDGE);
            tool.startEditCommand(command);
            updateWidgets();
        }
        // Posted after every branch that does not return early, including clicks that changed
        // nothing.
        EventBus.getDefault().post(new ModelUpdated(true));
    }

    /**
     * Returns true when the sub-panel ends up shown. If it is visible in FILL, a second FILL tap
     * hides it and returns false, while a STROKE tap switches the mode and keeps it shown. The
     * mode is set in both cases.
     */
    private boolean flipColorTools(SideColorTools.MODE mode) {
        boolean on = !(mSideColorTools.getVisibility() == VISIBLE && mode == mSideColorTools.getMode());
        mSideColorTools.setMode(mode);
        if (on) {
            mSideColorTools.show();
        } else {
            mSideColorTools.hide();
        }

        return on;
    }

    /**
     * Checks the inputs and toasts on the first failure; the undo commit comes only after every
     * check passes, so a rejected slice leaves no undo step.
     */
    private void slice(BezierCommand cutCommand, BezierCommand shapeCommand) {
        Preconditions.checkNotNull(cutCommand.mCurve.getFirstPoint());
        Preconditions.checkNotNull(cutCommand.mCurve.getLastPoint());

        if (cutCommand.mCurve.isClosed()) {
            Toast.makeText(getContext(), "Use open shape for slice", Toast.LENGTH_LONG).show();
            return;
        }
        // 0.5f is the tolerance passed to the self-intersection test and to the intersection
        // search below.
        if (Intersections.selfIntersect(cutCommand.mCurve, 0.5f)) {
            Toast.makeText(getContext(), "Use curve without self-intersections to slice", Toast.LENGTH_LONG).show();
            return;
        }

        if (!shapeCommand.mCurve.isClosed()) {
            Toast.makeText(getContext(), "Can't slice an open shape", Toast.LENGTH_LONG).show();
            return;
        }

        // If either end of the cutting curve lies inside the target shape, the slice is refused.
        if (Intersections.inside(shapeCommand.mCurve, cutCommand.mCurve.getFirstPoint())
                || Intersections.inside(shapeCommand.mCurve, cutCommand.mCurve.getLastPoint())) {
            Toast.makeText(getContext(), "Slice curve should start and end outside of target shape", Toast.LENGTH_LONG).show();
            return;
        }

        List<Cross> intersections = Intersections.intersections(cutCommand.mCurve, shapeCommand.mCurve, 0.5f);

        List<BezierCurve> sliced = Slices.slice(cutCommand.mCurve, shapeCommand.mCurve, intersections);

        // Both source commands are deleted and each resulting curve becomes a new committed
        // command; if Slices returns an empty list, both are removed and nothing is added.
        commitUndo();
        CommandsManager.sInstance.deleteCommand(shapeCommand);
        CommandsManager.sInstance.deleteCommand(cutCommand);
        Log.d(TAG, "Sliced count: " + sliced.size());

        for (BezierCurve slice : sliced) {
            // The path is rebuilt before the curve is wrapped in a new command.
            slice.updatePath(true);
            BezierCommand sliceC = new BezierCommand(slice);
            CommandsManager.sInstance.commitCommand(sliceC);
        }
    }

    /**
     * Collapses the panel down to the open button and also hides the color sub-panel.
     */
    public void hide() {
        mPrimaryPanel.setVisibility(GONE);
        mOpen.setVisibility(VISIBLE);
        mSideColorTools.hide();
    }

    public void show() {
        mPrimaryPanel.setVisibility(VISIBLE);
        mOpen.setVisibility(GONE);
        mSideColorTools.show();
    }

    /**
     * The level buttons are updated only when something is selected; otherwise they keep their
     * previous enabled state.
     */
    public void updateWidgets() {
        if (selected() != null) {
            mLevelDown.setEnabled(CommandsManager.sInstance.canGoDown(selected()));
            mLevelUp.setEnabled(CommandsManager.sInstance.canGoUp(selected()));
        }

        // A color button is activated only while the sub-panel is visible in that button's mode.
        mFillColor.setActivated(mSideColorTools.getVisibility() == VISIBLE && mSideColorTools.getMode() == SideColorTools.MODE.FILL);
        mStrokeColor.setActivated(mSideColorTools.getVisibility() == VISIBLE && mSideColorTools.getMode() == SideColorTools.MODE.STROKE);
        mEdit.setActivated(ToolsManager.is(TOOL.BEZIER));
        mSmudge.setActivated(ToolsManager.is(TOOL.SMUDGE));
    }

    /**
     * Can be null; onClick and updateWidgets check for that before using the result.
     */
    private BezierCommand selected() {return ToolsManager.selectedBC(); }
}
