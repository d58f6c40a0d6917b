package sounds;

import android.graphics.Color;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.prinoto.stickman.StickmanApp;

/**
 * The sound effects the user put into the library. Each is a file in the sounds folder, named by
 * its id; a sound with mouth shapes has a "&lt;id&gt;.lipsync" file next to it, one shape per line.
 */
public class SoundRegistry {

    private static final String LIPSYNC = ".lipsync";

    public static File dir() {
        File dir = new File(StickmanApp.sInstance.getFilesDir(), "library/sounds");
        dir.mkdirs();
        return dir;
    }

    /**
     * Null when no such sound is in the library.
     */
    public static SoundItem find(String id) {
        if (id == null || id.endsWith(LIPSYNC)) {
            return null;
        }
        File f = new File(dir(), id);
        if (!f.isFile()) {
            return null;
        }
        boolean lipsync = hasLipsync(id);
        int color = Color.HSVToColor(new float[]{(id.hashCode() & 0xFFFF) / 65535.0f * 360.0f, 0.45f, 0.8f});
        return new SoundItem(id, id, f, color, lipsync);
    }

    public static boolean hasLipsync(String id) {
        return new File(dir(), id + LIPSYNC).isFile();
    }

    /**
     * The mouth shapes of the sound in order, or null when it has none.
     */
    public static List<String> lipsyncBits(String id) {
        File f = new File(dir(), id + LIPSYNC);
        if (!f.isFile()) {
            return null;
        }
        List<String> bits = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    bits.add(line.trim());
                }
            }
        } catch (IOException e) {
            return null;
        }
        return bits;
    }

    /**
     * Every sound of the library, by name.
     */
    public static List<SoundItem> all() {
        String[] names = dir().list((d, name) -> !name.endsWith(LIPSYNC));
        List<SoundItem> items = new ArrayList<>();
        if (names == null) {
            return items;
        }
        Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
        for (String n : names) {
            SoundItem item = find(n);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * A free id for a sound file called name: the name itself, or "name (2).ext" and so on.
     */
    public static String freeId(String name) {
        String clean = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        if (!new File(dir(), clean).exists()) {
            return clean;
        }
        int dot = clean.lastIndexOf('.');
        String base = dot > 0 ? clean.substring(0, dot) : clean;
        String ext = dot > 0 ? clean.substring(dot) : "";
        for (int i = 2; ; i++) {
            String id = base + " (" + i + ")" + ext;
            if (!new File(dir(), id).exists()) {
                return id;
            }
        }
    }
}
