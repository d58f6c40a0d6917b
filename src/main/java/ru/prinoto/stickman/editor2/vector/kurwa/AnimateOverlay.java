/*
 * Shows a hidden overlay whose small panel, pinned to the top-end corner, holds a speed label, a
 * speed seek bar and a stop button taken from an inflated layout. Seek-bar progress 0..4 maps to a
 * playback interval of 100..500 ms; getIntervalMs reads that mapping and setIntervalMs writes it
 * back and refreshes the label. updatingSpeed is true only while setIntervalMs is changing the
 * seek bar and label, so code reacting to seek-bar changes can read it in that window.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lansatro.animation2.R;

import widgetutil.ConsumeClickListener;

import playback.SpeedCallback;

import seekbar.SpeedSeekListener;

import editorui.OverlayClickListener;

public class AnimateOverlay extends FrameLayout {

    public static final int DEFAULT_PROGRESS = 0;

    public final TextView speedValueText;
    public final SeekBar speedSeekBar;
    public final Button stopButton;

    public boolean updatingSpeed;

    public SpeedCallback callback;

    public AnimateOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A clickable overlay consumes touches that land on it, so they do not reach the views
        // underneath.
        setClickable(true);
        setFocusable(true);
        setVisibility(GONE);
        setOnClickListener(new OverlayClickListener(this, 0));

        // Converts 8 dp to pixels; at density 2.0 the panel sits 16 px from the top and end edges.
        final int margin = (int) (8 * context.getResources().getDisplayMetrics().density);
        LayoutParams lp = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END
        );
        lp.topMargin = margin;
        lp.rightMargin = margin;

        FrameLayout surface = new FrameLayout(context);
        // The panel is clickable with its own listener, so taps inside it are handled there and
        // never reach the overlay's listener.
        surface.setClickable(true);
        surface.setFocusable(true);
        surface.setOnClickListener(new ConsumeClickListener(11));
        addView(surface, lp);

        surface.addView(LayoutInflater.from(context).inflate(R.layout.kurwa_animate_overlay_panel, surface, false));

        speedValueText = surface.findViewById(R.id.kurwa_animate_overlay_speed_value);
        speedSeekBar = surface.findViewById(R.id.kurwa_animate_overlay_speed_progress);
        stopButton = surface.findViewById(R.id.kurwa_animate_overlay_stop);

        speedSeekBar.setOnSeekBarChangeListener(new SpeedSeekListener(this, 9));
        stopButton.setOnClickListener(new OverlayClickListener(this, 1));
    }

    /**
     * View.isShown also checks every ancestor, but this override looks only at the overlay's own
     * visibility flag.
     */
    @Override
    public final boolean isShown() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Progress is clamped to 0..4 before mapping, so the result always lies in 100..500 ms; for
     * example, progress 2 gives 100 + 200 = 300 ms.
     */
    public long getIntervalMs() {
        return 100L
                + Math.max(0, Math.min(4, speedSeekBar.getProgress())) * 100L;
    }

    /**
     * Input is clamped to 100..500 and then divided with integer division, so 350 ms becomes
     * progress 2. The label is built from getIntervalMs, so it shows the snapped 0.3 s, not 0.35.
     */
    public void setIntervalMs(long intervalMs) {
        updatingSpeed = true;
        long clamped = Math.max(100L,
                Math.min(500L, intervalMs));
        speedSeekBar.setProgress((int) ((clamped - 100L) / 100L));
        speedValueText.setText(getContext().getString(
                R.string.kurwa_animate_speed_value,
                getIntervalMs() / 1000f
        ));
        updatingSpeed = false;
    }
}
