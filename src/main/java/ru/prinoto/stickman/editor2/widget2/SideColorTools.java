/*
 * Lets the user recolour the selected Bezier curve. A swatch click replaces the whole fill or
 * stroke colour, and the seek bar replaces only its alpha byte; the mode decides which of the two
 * colours is edited. Every edit ends in changed(), which refreshes the curve's path, posts
 * ModelUpdated and asks the host panel to refresh. An undo snapshot is taken before each swatch
 * change and once when a seek bar drag starts. updateWidgets moves the bar to the edited colour's
 * current alpha.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.events.ModelUpdated;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.vector.CommandsManager;

/**
 * Colour panel next to SideShapeTools: a row of colour swatches and an opacity bar applied to the
 * fill or the stroke of the selected curve, depending on the mode.
 */
public class SideColorTools extends LinearLayout {

    public enum MODE {
        FILL, STROKE
    }

    /**
     * Swatches are laid out left to right in this order.
     */
    private static final int[] COLORS = {
            Color.BLACK, Color.WHITE, Color.GRAY, Color.RED, Color.parseColor("#ff9a10"),
            Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA
    };

    /**
     * May be null; when set, it is refreshed after every colour or opacity change.
     */
    public SideShapeTools mHost;

    private MODE mMode = MODE.FILL;

    /**
     * Range is 0 to 255 (set in initView), the same range as an ARGB alpha byte.
     */
    private SeekBar mOpacity;

    public SideColorTools(Context context) {
        super(context);
        initView();
    }

    public SideColorTools(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        // 32 dp in pixels; for example, density 2.0 gives 64 px swatches.
        int size = (int) (32 * getResources().getDisplayMetrics().density);

        LinearLayout swatches = new LinearLayout(getContext());
        swatches.setOrientation(HORIZONTAL);
        for (int color : COLORS) {
            View v = new View(getContext());
            v.setBackgroundColor(color);
            // Each lambda captures its own loop value, so each swatch applies its own colour.
            v.setOnClickListener(view -> applyColor(color));
            swatches.addView(v, new LayoutParams(size, size));
        }
        addView(swatches);

        mOpacity = new SeekBar(getContext());
        mOpacity.setMax(255);
        mOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // updateWidgets calls setProgress, which also fires this callback with fromUser
                // false; the check stops that sync from writing the alpha back and posting events.
                if (fromUser) {
                    applyOpacity(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // One snapshot per drag, while onProgressChanged takes none, so a whole drag
                // undoes as one step.
                if (selected() != null) {
                    CommandsManager.sInstance.commitToUndoManager();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        addView(mOpacity, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private BezierCommand selected() {
        return ToolsManager.selectedBC();
    }

    private void changed() {
        BezierCommand c = selected();
        if (c != null) {
            c.mCurve.updatePath(false);
        }
        EventBus.getDefault().post(new ModelUpdated(true));
        if (mHost != null) {
            mHost.updateWidgets();
        }
    }

    /**
     * Keeps the current opacity of the fill or the stroke.
     */
    private void applyColor(int color) {
        BezierCommand c = selected();
        // With no selection or a disabled panel nothing changes and no undo snapshot is taken.
        if (c == null || !isEnabled()) {
            return;
        }
        // Snapshot comes before the change so that undo restores the previous colour.
        CommandsManager.sInstance.commitToUndoManager();
        if (mMode == MODE.FILL) {
            c.mCurve.setFillColor(color, true);
        } else {
            c.mCurve.setStrokeColor(color, true);
        }
        changed();
    }

    private void applyOpacity(int opacity) {
        BezierCommand c = selected();
        if (c == null || !isEnabled()) {
            return;
        }
        if (mMode == MODE.FILL) {
            // Only the alpha byte is replaced; e.g. fill 0x80FF0000 with opacity 255 becomes
            // 0xFFFF0000. Values up to 255 fit in the top byte, and a negative int result is the
            // expected ARGB bit pattern.
            c.mCurve.mFillColor = (c.mCurve.mFillColor & 0x00FFFFFF) | (opacity << 24);
        } else {
            c.mCurve.mStrokeColor = (c.mCurve.mStrokeColor & 0x00FFFFFF) | (opacity << 24);
        }
        changed();
    }

    public MODE getMode() {
        return mMode;
    }

    public void setMode(MODE mode) {
        // The bar is not refreshed here; show() or updateWidgets() does that.
        mMode = mode;
    }

    public void show() {
        setVisibility(VISIBLE);
        updateWidgets();
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * Shows the opacity of the selected curve's fill or stroke.
     */
    public void updateWidgets() {
        BezierCommand c = selected();
        if (c == null) {
            // With nothing selected the bar keeps its last value.
            return;
        }
        int color = mMode == MODE.FILL ? c.mCurve.mFillColor : c.mCurve.mStrokeColor;
        // Fires onProgressChanged with fromUser false, so nothing is written back.
        mOpacity.setProgress(Color.alpha(color));
    }
}
