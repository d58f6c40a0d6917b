package audioclips;

import ru.prinoto.stickman.features.audio.AudioActivity;
import ru.prinoto.stickman.widgets.SeekFramesBar;

/**
 * Marks the frames that start sound effects with the colour of their first chip.
 */
public class FrameColorProvider implements SeekFramesBar.FrameColors {

    private final AudioActivity mActivity;

    public FrameColorProvider(AudioActivity activity) {
        mActivity = activity;
    }

    @Override
    public int frameColor(int frameIdx) {
        java.util.List<SfxEntry> entries = mActivity.sfxStore.entriesFor(frameIdx);
        return entries.isEmpty() ? 0 : mActivity.getChipColor(entries.get(0));
    }
}
