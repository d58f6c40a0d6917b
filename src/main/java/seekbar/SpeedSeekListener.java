package seekbar;

import android.widget.SeekBar;

import com.lansatro.animation2.R;

import ru.prinoto.stickman.editor2.vector.kurwa.AnimateOverlay;

/**
 * The overlay's speed bar: the label follows the bar, and a change made by the user reaches the
 * overlay's callback.
 */
public class SpeedSeekListener implements SeekBar.OnSeekBarChangeListener {

    private final AnimateOverlay mOverlay;

    public SpeedSeekListener(AnimateOverlay overlay, int kind) {
        mOverlay = overlay;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mOverlay.updatingSpeed) {
            return;
        }
        mOverlay.speedValueText.setText(mOverlay.getContext().getString(
                R.string.kurwa_animate_speed_value, mOverlay.getIntervalMs() / 1000f));
        if (mOverlay.callback != null) {
            mOverlay.callback.onSpeedChanged(mOverlay.getIntervalMs());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
