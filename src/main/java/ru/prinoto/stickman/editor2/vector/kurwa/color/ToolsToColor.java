/*
 * Shows the color controls for the shape being edited: fill and stroke tabs, an opacity seek bar
 * and a stroke-width seek bar. refresh() reads editor.colorState(); it hides the whole panel when
 * that state is not visible, and otherwise updates the tab labels and seek positions, rebuilds
 * both tracks and thumbs in the current color, and posts a ColorChangeEvent. The tabs set
 * editor.mode to 1 or 2, and one shared SeekListener handles both seek bars. A ColorPickedEvent
 * opens the picker dialog, and event handling runs only while the view is attached.
 */
package ru.prinoto.stickman.editor2.vector.kurwa.color;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lansatro.animation2.R;

import listeners.SeekListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import picker.ColorPickedEvent;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;

import style.ShapeStyle;

import org.greenrobot.eventbus.ThreadMode;

import editor.EditorPresenter;
import editor.RefreshEvent;

import panel.ColorState;
import panel.RingDrawable;

import ru.prinoto.stickman.editor2.events.PaletteEvent;

public class ToolsToColor extends FrameLayout implements View.OnClickListener {

    /**
     * The active tab gets GREEN as its background and the inactive tab DARK_GRAY.
     */
    public static final int GREEN = Color.parseColor("#00994d");
    public static final int DARK_GRAY = Color.parseColor("#333333");

    public final Button fillTab;
    public final Button strokeTab;
    public final SeekBar opacitySeek;
    public final SeekBar widthSeek;

    public EditorPresenter editor;
    /**
     * True only while refresh moves the seek bars itself, so those position changes can be told
     * apart from the user's.
     */
    public boolean syncing;

    public final SeekListener seekListener = new SeekListener(this, 11);

    public ToolsToColor(Context context, AttributeSet attrs) {
        super(context, attrs);

        View.inflate(getContext(), R.layout.kurwa_color_tabs, this);
        fillTab = findViewById(R.id.color_tab_fill);
        strokeTab = findViewById(R.id.color_tab_stroke);
        opacitySeek = findViewById(R.id.seek_opacity);
        widthSeek = findViewById(R.id.seek_stroke_width);

        fillTab.setOnClickListener(this);
        strokeTab.setOnClickListener(this);

        SeekBar[] seeks = new SeekBar[]{opacitySeek, widthSeek};

        for (int i = 0; i < seeks.length; i++) {
            seeks[i].setOnSeekBarChangeListener(this.seekListener);
        }
    }

    /**
     * Rounds to whole pixels; e.g. at density 2, 14 dp becomes 28 px.
     */
    public final int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            getResources().getDisplayMetrics()
        ));
    }

    /**
     * Draws a disc of the given color with a cream disc inset on top, which leaves a colored ring.
     * At 28 px the inset is round(28/6)=5, so the cream disc is 18 px wide; Math.max keeps the
     * ring at least 1 px.
     */
    public final LayerDrawable createThumb(int color) {
        int size = dpToPx(14);
        int stroke = Math.max(1, Math.round(size / 6f));

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setSize(size, size);
        circle.setColor(color);

        GradientDrawable innerStroke = new GradientDrawable();
        innerStroke.setShape(GradientDrawable.OVAL);
        innerStroke.setSize(size, size);
        innerStroke.setColor(0xFFFFF7E8);

        LayerDrawable thumb = new LayerDrawable(new Drawable[]{circle, innerStroke});
        thumb.setLayerInset(1, stroke, stroke, stroke, stroke);
        return thumb;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
        refresh();
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ColorPickedEvent event) {
        // Assumes the view's context is a FragmentActivity; the cast throws otherwise.
        FragmentActivity activity = (FragmentActivity) getContext();
        DialogFragment dialog = new PickerFragment();
        // The tag lookup stops a second picker from stacking on an open one; the new dialog object
        // is simply dropped in that case.
        if (activity.getSupportFragmentManager().findFragmentByTag("color_picker") == null) {
            dialog.show(activity.getSupportFragmentManager(), "color_picker");
        }
    }

    @Override
    public final void onClick(View v) {
        // Clicks that arrive before the editor is assigned are ignored.
        if (editor == null) {
            return;
        }

        // editor mode 1 edits the fill color, 2 the stroke
        if (v.getId() == R.id.color_tab_fill) {
            editor.mode = 1;
        } else if (v.getId() == R.id.color_tab_stroke) {
            editor.mode = 2;
        }

        refresh();
        EventBus.getDefault().post(new RefreshEvent());

    }

    public final void refresh() {
        if (editor == null) {
            return;
        }

        ColorState c = editor.colorState();
        if (!c.visible) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);
        ShapeStyle colors = c.style;
        // Only target 1 means fill; any other value is treated as stroke.
        boolean fillMode = c.target == 1;

        fillTab.setActivated(fillMode);
        strokeTab.setActivated(!fillMode);
        fillTab.setBackgroundColor(fillMode ? GREEN : DARK_GRAY);
        strokeTab.setBackgroundColor(!fillMode ? GREEN : DARK_GRAY);
        // Masking drops the alpha byte, so 0x80FF8800 is shown as "#ff8800".
        fillTab.setText(getContext().getString(R.string.tool_label_with_value,
                getContext().getString(R.string.fill),
                String.format("#%06x", colors.getFill() & 0xFFFFFF)
        ));
        strokeTab.setText(getContext().getString(R.string.tool_label_with_value,
                getContext().getString(R.string.stroke),
                String.format("#%06x", colors.getStroke() & 0xFFFFFF
                ) + " [" + Math.round(colors.strokeWidth) + "]"));

        widthSeek.setVisibility(fillMode ? GONE : VISIBLE);
        int maxStrokeProgress = widthSeek.getMax();
        // A stroke width from 0 to 50 maps onto the full bar and larger widths clamp; with max
        // 100, width 12.5 gives 25, and width 80 would give 160, clamped to 100.
        int strokeProgress = Math.min(maxStrokeProgress, Math.round(maxStrokeProgress * colors.strokeWidth / 50f));
        syncing = true;
        widthSeek.setProgress(strokeProgress);
        int initialAlpha = fillMode ? Color.alpha(colors.fillColor) : Color.alpha(colors.strokeColor);
        // The alpha value from 0 to 255 is used directly as the progress.
        opacitySeek.setProgress(initialAlpha);
        syncing = false;
        int accentColor = fillMode ? colors.getFill() : colors.getStroke();

        // An opaque and a fully transparent version of the same RGB form the ends of the opacity
        // gradient.
        int activeColor = Color.argb(255, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor));
        int transparentColor = Color.argb(0, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor));

        GradientDrawable gradientLayer = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{transparentColor, activeColor}
        );
        gradientLayer.setShape(GradientDrawable.RECTANGLE);
        // Zero width lets the track stretch to the bar while keeping a fixed 2.5 dp height.
        gradientLayer.setSize(0, dpToPx(2.5f));
        gradientLayer.setCornerRadius(dpToPx(1.25f));

        GradientDrawable secondaryLayer = new GradientDrawable();
        secondaryLayer.setShape(GradientDrawable.RECTANGLE);
        secondaryLayer.setSize(0, dpToPx(2.5f));
        secondaryLayer.setColor(0x00000000);

        GradientDrawable progressLayer = new GradientDrawable();
        progressLayer.setShape(GradientDrawable.RECTANGLE);
        progressLayer.setSize(0, dpToPx(2.5f));
        progressLayer.setColor(0x00000000);

        LayerDrawable alphaTrack = new LayerDrawable(new Drawable[]{gradientLayer, secondaryLayer, progressLayer});
        // The standard ids let SeekBar find its layers; the progress layers are transparent, so
        // only the gradient shows.
        alphaTrack.setId(0, android.R.id.background);
        alphaTrack.setId(1, android.R.id.secondaryProgress);
        alphaTrack.setId(2, android.R.id.progress);

        int verticalInset = dpToPx(6);
        // Every layer is inset 6 dp from the top and bottom to center the thin track.
        for (int i = 0; i < 3; i++) {
            if (alphaTrack.getDrawable(i) != null) {
                alphaTrack.setLayerInset(i, 0, verticalInset, 0, verticalInset);
            }
        }
        opacitySeek.setProgressDrawable(alphaTrack);
        opacitySeek.setThumb(createThumb(activeColor));
        opacitySeek.setThumbOffset(dpToPx(8));
        opacitySeek.setSplitTrack(false);

        float radius = dpToPx(15);
        // The width bar's background is a RingDrawable in the same opaque color.
        RingDrawable ringLayer = new RingDrawable(activeColor, radius);

        GradientDrawable secondaryRingLayer = new GradientDrawable();
        secondaryRingLayer.setShape(GradientDrawable.RECTANGLE);
        secondaryRingLayer.setColor(0x00000000);

        GradientDrawable progressRingLayer = new GradientDrawable();
        progressRingLayer.setShape(GradientDrawable.RECTANGLE);
        progressRingLayer.setColor(0x00000000);

        LayerDrawable widthTrack = new LayerDrawable(new Drawable[]{ringLayer, secondaryRingLayer, progressRingLayer});
        widthTrack.setId(0, android.R.id.background);
        widthTrack.setId(1, android.R.id.secondaryProgress);
        widthTrack.setId(2, android.R.id.progress);

        widthSeek.setProgressDrawable(widthTrack);
        widthSeek.setThumb(createThumb(activeColor));
        widthSeek.setThumbOffset(dpToPx(8));
        widthSeek.setSplitTrack(false);

        // Sends the current target color on every refresh, which the color strip uses to move its
        // highlight.
        PaletteEvent event = new PaletteEvent(0);
        event.color = fillMode ? colors.getFill() : colors.getStroke();
        EventBus.getDefault().post(event);
    }
}
