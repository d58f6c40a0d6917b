package sounds;

import java.io.File;

/**
 * A sound effect of the library. Its id is its file name.
 */
public class SoundItem {

    public final String id;
    public final String name;
    public final File file;
    public final int color;
    public final boolean blackBackground;

    public SoundItem(String id, String name, File file, int color, boolean blackBackground) {
        this.id = id;
        this.name = name;
        this.file = file;
        this.color = color;
        this.blackBackground = blackBackground;
    }
}
