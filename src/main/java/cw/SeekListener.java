/*
 * Saves the bar's position to the default shared preferences on every change, so the offset is
 * stored while the thumb is still moving.
 */
package cw;

import android.preference.PreferenceManager;
import android.widget.SeekBar;

import ru.prinoto.stickman.editor2.bonepaper.BonePaperActivity;

/**
 * The brush offset bar: each step is 10 of the stored offset.
 */
public class SeekListener implements SeekBar.OnSeekBarChangeListener {

    private final BonePaperActivity mActivity;

    public SeekListener(BonePaperActivity activity, int kind) {
        mActivity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 3, for instance, stores 30; apply writes asynchronously, so rapid changes do
        // not wait on disk.
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
                .putInt("paper_draw_brush_offset", progress * 10).apply();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
