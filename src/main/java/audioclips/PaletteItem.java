package audioclips;

/**
 * A sound put on the effects screen's palette, ready to be dropped on frames.
 */
public class PaletteItem {

    public final String id;
    public final long durationMs;

    public PaletteItem(String id, long durationMs) {
        this.id = id;
        this.durationMs = durationMs;
    }
}
