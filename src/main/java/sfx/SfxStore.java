package sfx;

import java.util.ArrayList;

import audioclips.SfxEntry;
import clips.ClipStore;
import palette.PaletteStore;
import ru.prinoto.stickman.units.Scene;

/**
 * The sound effects of a scene: the palette of sounds, their files, and the entries placed on
 * frames.
 */
public class SfxStore {

    public final ArrayList<SfxEntry> entries = new ArrayList<>();
    public final PaletteStore palette = new PaletteStore();
    public final ClipStore clips = new ClipStore();
    /**
     * Set when the effects were saved and cleared by every change.
     */
    public boolean dirty;

    /**
     * The entries on the frame, in the order they were placed.
     */
    public ArrayList<SfxEntry> entriesFor(int frame) {
        ArrayList<SfxEntry> out = new ArrayList<>();
        for (SfxEntry e : entries) {
            if (e.frame == frame) {
                out.add(e);
            }
        }
        return out;
    }

    /**
     * The entries on the frame of the scene, for frames the scene has; none otherwise.
     */
    public ArrayList<SfxEntry> entriesFor(Scene scene, int frame) {
        if (frame < 0 || frame >= scene.getFramesNumber()) {
            return new ArrayList<>();
        }
        return entriesFor(frame);
    }

    /**
     * Places the sound on the frame, with the first chip colour the frame does not use yet.
     */
    public SfxEntry addEntry(int frame, long durationMs, String soundId) {
        boolean[] used = new boolean[4];
        for (SfxEntry e : entriesFor(frame)) {
            if (e.colorIndex >= 0 && e.colorIndex < 4) {
                used[e.colorIndex] = true;
            }
        }
        int color = 0;
        while (color < 3 && used[color]) {
            color++;
        }
        SfxEntry entry = new SfxEntry(frame, durationMs, soundId, color);
        entries.add(entry);
        return entry;
    }
}
