package lipsync;

import java.util.ArrayList;
import java.util.List;

import audioclips.SfxEntry;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.Unit;
import sfx.SfxStore;

/**
 * Mouth shapes that follow a sound: only frames showing a face can take them.
 */
public class LipsyncHelper {

    public static boolean supports(Frame frame) {
        if (frame == null) {
            return false;
        }
        for (Unit u : frame.getUnits()) {
            if (u.getFace() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the entry the sound's mouth shapes, one for each frame from the entry's own on, as
     * far as the scene goes.
     */
    public static void attach(Scene scene, SfxStore store, SfxEntry entry, List<String> bits) {
        int room = Math.max(0, scene.getFramesNumber() - entry.frame);
        entry.lipsyncBits = new ArrayList<>(bits.subList(0, Math.min(room, bits.size())));
        store.dirty = false;
    }
}
