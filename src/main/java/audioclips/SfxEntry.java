package audioclips;

import java.util.List;

/**
 * A sound effect placed on a frame: it starts when that frame is shown.
 */
public class SfxEntry {

    public final String soundId;
    public final int frame;
    public final long durationMs;
    public float volume = 1f;
    public int colorIndex;
    /**
     * Mouth shapes the sound drives, one per frame from its own frame on; null without lipsync.
     */
    public List<String> lipsyncBits;

    public SfxEntry(int frame, long durationMs, String soundId, int colorIndex) {
        this.frame = frame;
        this.durationMs = durationMs;
        this.soundId = soundId;
        this.colorIndex = colorIndex;
    }

    /**
     * How loud a volume sounds: the square root spreads the quiet end, e.g. 0.25 gives 0.5.
     */
    public static float curve(float volume) {
        return (float) Math.sqrt(Math.max(0f, Math.min(1f, volume)));
    }
}
