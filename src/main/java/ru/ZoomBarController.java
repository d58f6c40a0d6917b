/*
 * Builds the bone paper's editing bar and keeps it in step with the canvas. The constructor reads
 * the four brush settings from the default SharedPreferences and pushes them to the canvas. It
 * then wires the tool buttons, the mode control, the size and opacity bars and the colour
 * swatches. Every tool change, whether from a button or the mode control, goes through setTool.
 * setTool moves the canvas, the selection marks, the mode highlight and the size bar together,
 * then tells the TrackListener. The size bar always shows the size of the canvas's current tool as
 * size minus one.
 */
package ru;

import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lansatro.animation2.R;

import cx.TrackListener;

import rk.ZoomListenerAdapter;

import ru.prinoto.stickman.editor2.bonepaper.canvas.BonePaperCanvas;
import ru.prinoto.stickman.editor2.bonepaper.ui.BonePaperModeControl;
import ru.prinoto.stickman.editor2.bonepaper.ui.BonePaperTrackOverlay;

import tools.DrawTool;

/**
 * The bone paper's tool bar, brush bars, colour swatches and zoom read-out. Brush settings start
 * from the values the screen saved last time (float bits under bonepaper_*) and go to the canvas
 * as they change.
 */
public class ZoomBarController {

    public final BonePaperCanvas canvas;
    public final TextView barView;
    public final View overlayView;
    public final Runnable hideRunnable;
    private final TrackListener mListener;
    private final View mPen, mEraser, mLine;
    private final BonePaperModeControl mModeControl;
    private final SeekBar mSizeSeek;

    /**
     * Stays within 1 to 100: the saved value is clamped to that range, and the size bar sets it as
     * progress 0..99 plus one.
     */
    public float brushSize;
    public float eraserSize;
    /**
     * Stays within 0.05 to 1: both the saved value and the opacity bar have that floor.
     */
    public float opacity;
    public int color;

    public ZoomBarController(View root, BonePaperCanvas canvas, BonePaperTrackOverlay overlay, boolean backgroundMode,
                             TrackListener listener) {
        this.canvas = canvas;
        mListener = listener;
        overlayView = overlay;
        // Hides the track overlay; the constructor builds it but does not run it.
        hideRunnable = () -> overlay.setVisibility(View.GONE);
        barView = root.findViewById(R.id.bone_paper_zoom_bar);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(root.getContext());
        // A saved value of 250 comes back as 100, so the bar range and the canvas never see a size
        // outside 1..100.
        brushSize = prefFloat(prefs, "bonepaper_brush_size", 14f, 1f, 100f);
        eraserSize = prefFloat(prefs, "bonepaper_eraser_size", 14f, 1f, 100f);
        opacity = prefFloat(prefs, "bonepaper_opacity", 1f, 0.05f, 1f);
        // The colour is stored as a plain int, not as float bits; the default is opaque black.
        color = prefs.getInt("bonepaper_color", 0xff000000);
        canvas.setBrushSize(brushSize);
        canvas.setEraserSize(eraserSize);
        canvas.setOpacity(opacity);
        canvas.setColor(color);
        canvas.setZoomListener(new ZoomListenerAdapter(this));

        mPen = root.findViewById(R.id.bone_paper_tool_pen);
        mEraser = root.findViewById(R.id.bone_paper_tool_eraser);
        mLine = root.findViewById(R.id.bone_paper_tool_line);
        mModeControl = root.findViewById(R.id.bone_paper_mode_control);
        mPen.setOnClickListener(v -> setTool(DrawTool.PEN));
        mEraser.setOnClickListener(v -> setTool(DrawTool.ERASER));
        mLine.setOnClickListener(v -> setTool(DrawTool.LINE));
        mModeControl.setTrackOverlay(overlay);
        mModeControl.setListener(new ModeListener() {
            @Override
            public void onModeChanged(DrawTool mode) {
                // A null mode is ignored; any other mode is applied exactly as a tool button tap
                // would be.
                if (mode != null) setTool(mode);
            }
        });

        mSizeSeek = root.findViewById(R.id.bone_paper_size_seek);
        // A maximum of 99 with the +1 below gives sizes 1..100; progress 13 means size 14.
        mSizeSeek.setMax(99);
        mSizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setTool and refresh call setProgress themselves, which arrives here with
                // fromUser false. Returning keeps a redisplay from writing a rounded size back.
                if (!fromUser) return;
                // The bar edits the size of whichever tool the canvas holds now; with the eraser,
                // progress 13 sets eraserSize to 14.
                if (canvas.tool == DrawTool.ERASER) {
                    eraserSize = progress + 1;
                    canvas.setEraserSize(eraserSize);
                } else {
                    brushSize = progress + 1;
                    canvas.setBrushSize(brushSize);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        SeekBar opacitySeek = root.findViewById(R.id.bone_paper_opacity_seek);
        opacitySeek.setMax(100);
        opacitySeek.setProgress(Math.round(opacity * 100));
        opacitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                // Progress 0 to 5 all give 0.05, and progress 73 gives 0.73.
                opacity = Math.max(5, progress) / 100f;
                canvas.setOpacity(opacity);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ViewGroup swatches = root.findViewById(R.id.bone_paper_colors);
        for (int i = 0; i < swatches.getChildCount(); i++) {
            View swatch = swatches.getChildAt(i);
            // The swatch's colour is read from its background, so each child of the colours group
            // must have a ColorDrawable background or the cast throws on tap.
            swatch.setOnClickListener(v -> setColor(((ColorDrawable) v.getBackground()).getColor()));
        }
        if (backgroundMode) {
            mLine.setVisibility(View.GONE);
        }
        // Starting on the pen also puts the size bar at brushSize and calls the listener once
        // during construction.
        setTool(DrawTool.PEN);
    }

    /**
     * A missing key gives def. Otherwise the stored int is read as float bits; NaN gives def and
     * any other value, infinities included, is clamped to [min, max].
     */
    private static float prefFloat(SharedPreferences prefs, String key, float def, float min, float max) {
        if (!prefs.contains(key)) return def;
        float value = Float.intBitsToFloat(prefs.getInt(key, Float.floatToIntBits(def)));
        return Float.isNaN(value) ? def : Math.max(min, Math.min(max, value));
    }

    public void setTool(DrawTool tool) {
        canvas.setTool(tool);
        mPen.setSelected(tool == DrawTool.PEN);
        mEraser.setSelected(tool == DrawTool.ERASER);
        mLine.setSelected(tool == DrawTool.LINE);
        // For a tool the mode control does not take, the control keeps its last mode and only
        // loses its highlight.
        boolean mode = BonePaperModeControl.isValidMode(tool);
        if (mode) {
            mModeControl.setActiveMode(tool);
        }
        mModeControl.setHighlighted(mode);
        float size = tool == DrawTool.ERASER ? eraserSize : brushSize;
        // brushSize 14 shows as progress 13; this reaches onProgressChanged with fromUser false,
        // so nothing is written back.
        mSizeSeek.setProgress(Math.round(size) - 1);
        if (mListener != null) {
            mListener.onToolChanged(tool);
        }
    }

    public void setColor(int value) {
        color = value;
        canvas.setColor(value);
    }

    /**
     * Shows the present zoom and the size of the present tool.
     */
    public void refresh() {
        // A zoom of 1.5 shows "150%".
        barView.setText(Math.round(canvas.getZoom() * 100) + "%");
        float size = canvas.tool == DrawTool.ERASER ? eraserSize : brushSize;
        mSizeSeek.setProgress(Math.round(size) - 1);
    }
}
