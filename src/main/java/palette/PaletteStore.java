package palette;

import java.util.ArrayList;
import java.util.List;

import audioclips.PaletteItem;

/**
 * The sounds of the effects screen's palette, in the order they were added.
 */
public class PaletteStore {

    public final List<PaletteItem> items = new ArrayList<>();

    public boolean contains(String id) {
        return find(id) != null;
    }

    /**
     * The sound's length in milliseconds, 0 when it is not on the palette.
     */
    public long durationFor(String id) {
        PaletteItem item = find(id);
        return item == null ? 0 : item.durationMs;
    }

    private PaletteItem find(String id) {
        for (PaletteItem item : items) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }
}
