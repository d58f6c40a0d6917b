/*
 * Plays or stops a sound preview through the activity, looking the clip file up by id in two
 * places.
 */
package crop;

import android.view.View;

import java.io.File;

import ru.prinoto.stickman.features.audio.AudioActivity;
import sounds.SoundItem;
import sounds.SoundRegistry;

/**
 * A tap on a palette sound plays it; a tap while it plays stops it.
 */
public class PaletteSoundClickListener implements View.OnClickListener {

    private final AudioActivity mActivity;
    private final String mId;

    public PaletteSoundClickListener(int flags, AudioActivity activity, String id) {
        mActivity = activity;
        mId = id;
    }

    @Override
    public void onClick(View v) {
        // The activity's previewId holding this id means this chip's sound is playing now, so the
        // tap stops it and redraws the chips instead of starting it again.
        if (mId.equals(mActivity.previewId)) {
            mActivity.stopPreview();
            mActivity.refreshSfxChips();
            return;
        }
        // A clip in the activity's own store comes before the registry entry with the same id;
        // with neither, the tap does nothing.
        File file = mActivity.sfxStore.clips.get(mId);
        if (file == null) {
            SoundItem item = SoundRegistry.find(mId);
            file = item == null ? null : item.file;
        }
        if (file != null) {
            mActivity.playPreview(file, null, mId);
        }
    }
}
