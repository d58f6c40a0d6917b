/*
 * Handles clicks on an effect chip, where kind 1 is its delete button and any other kind is the
 * chip itself. Both work on the activity's sfxStore and its single preview entry.
 */
package audioclips;

import android.view.View;

import java.io.File;

import ru.prinoto.stickman.features.audio.AudioActivity;
import sounds.SoundItem;
import sounds.SoundRegistry;

/**
 * Kind 0, the chip: plays its sound at its volume, or stops it when playing. Kind 1, its delete
 * button: takes the chip off the frame, which undo brings back.
 */
public class SfxChipClickListener implements View.OnClickListener {

    private final AudioActivity mActivity;
    private final SfxEntry mEntry;
    private final int mKind;

    public SfxChipClickListener(AudioActivity activity, SfxEntry entry, int kind) {
        mActivity = activity;
        mEntry = entry;
        mKind = kind;
    }

    @Override
    public void onClick(View v) {
        if (mKind == 1) {
            // The undo state is saved before the list changes, so undo can restore the removed
            // chip; a preview of that entry is stopped too.
            mActivity.saveUndoState();
            mActivity.sfxStore.dirty = false;
            mActivity.sfxStore.entries.remove(mEntry);
            if (mActivity.previewClip == mEntry) {
                mActivity.stopPreview();
            }
            mActivity.refreshSfxChips();
            mActivity.sceneView.invalidate();
            return;
        }
        if (mActivity.previewClip == mEntry) {
            mActivity.stopPreview();
            mActivity.refreshSfxChips();
            return;
        }
        // The store's own clips are looked up first, then the sound registry; if neither knows the
        // id, the click does nothing.
        File file = mActivity.sfxStore.clips.get(mEntry.soundId);
        if (file == null) {
            SoundItem item = SoundRegistry.find(mEntry.soundId);
            file = item == null ? null : item.file;
        }
        if (file != null) {
            mActivity.playPreview(file, mEntry, null);
        }
    }
}
