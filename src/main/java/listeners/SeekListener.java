package listeners;

import android.graphics.Color;
import android.widget.SeekBar;

import com.lansatro.animation2.R;

import org.greenrobot.eventbus.EventBus;

import editor.RefreshEvent;
import editorwidgets.ColorTarget;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.vector.kurwa.color.ToolsToColor;
import shapes.ShapeEntry;

/**
 * The opacity and stroke-width bars of the two colour panels: action 11 sets the active curve of
 * the colour panel's editor (fill or stroke after its tab), action 0 the shape of the side colour
 * tool's active tool (fill or stroke after its mode). Opacity is the bar's value as alpha; width
 * runs from 0 at the left to 50 at the right.
 */
public class SeekListener implements SeekBar.OnSeekBarChangeListener {
    private static final float MAX_STROKE_WIDTH = 50f;

    private final ToolsToColor mColorPanel;
    private final ru.prinoto.stickman.editor2.widget2.ToolsToColor mSideTool;
    private final int mAction;

    public SeekListener(ToolsToColor colorPanel, int action) {
        mColorPanel = colorPanel;
        mSideTool = null;
        mAction = action;
    }

    public SeekListener(ru.prinoto.stickman.editor2.widget2.ToolsToColor sideTool, int action) {
        mColorPanel = null;
        mSideTool = sideTool;
        mAction = action;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        BezierCurve curve;
        boolean fill;
        if (mAction == 11 && mColorPanel != null) {
            if (mColorPanel.syncing || mColorPanel.editor == null) {
                return;
            }
            curve = mColorPanel.editor.getActiveShape();
            fill = mColorPanel.editor.mode == 1;
        } else if (mAction == 0 && mSideTool != null) {
            ShapeEntry entry = ru.prinoto.stickman.editor2.widget2.ToolsToColor.getActiveShape(mSideTool);
            curve = entry == null ? null : entry.shape;
            fill = mSideTool.getMode() == ColorTarget.FILL;
        } else {
            return;
        }
        if (curve == null) {
            return;
        }
        if (seekBar.getId() == R.id.seek_stroke_width) {
            curve.mStrokeWidth = MAX_STROKE_WIDTH * progress / seekBar.getMax();
        } else if (seekBar.getId() == R.id.seek_opacity) {
            int alpha = Math.max(0, Math.min(255, progress));
            if (fill) {
                curve.mFillColor = (curve.mFillColor & 0xFFFFFF) | (alpha << 24);
            } else {
                curve.mStrokeColor = (curve.mStrokeColor & 0xFFFFFF) | (alpha << 24);
            }
        }
        curve.updatePath(true);
        EventBus.getDefault().post(new RefreshEvent());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
