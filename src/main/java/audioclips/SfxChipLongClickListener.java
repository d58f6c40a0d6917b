package audioclips;

import android.view.View;

import ru.prinoto.stickman.features.audio.AudioActivity;

/**
 * A long press on a chip steps its volume down, 100% to 50% to 25% and round to 100% again; undo
 * brings the earlier volume back.
 */
public class SfxChipLongClickListener implements View.OnLongClickListener {

    private final AudioActivity mActivity;
    private final SfxEntry mEntry;

    public SfxChipLongClickListener(int flags, AudioActivity activity, SfxEntry entry) {
        mActivity = activity;
        mEntry = entry;
    }

    @Override
    public boolean onLongClick(View v) {
        mActivity.saveUndoState();
        int index = mActivity.sfxStore.entries.indexOf(mEntry);
        if (index < 0) {
            return true;
        }
        SfxEntry changed = new SfxEntry(mEntry.frame, mEntry.durationMs, mEntry.soundId, mEntry.colorIndex);
        changed.lipsyncBits = mEntry.lipsyncBits;
        changed.volume = mEntry.volume > 0.75f ? 0.5f : mEntry.volume > 0.375f ? 0.25f : 1f;
        mActivity.sfxStore.entries.set(index, changed);
        mActivity.sfxStore.dirty = false;
        mActivity.refreshSfxChips();
        return true;
    }
}
