package clips;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The file each sound id of the palette plays from.
 */
public class ClipStore {

    private final Map<String, File> mFiles = new HashMap<>();

    public void put(File file, String id) {
        if (file != null && file.isFile()) {
            mFiles.put(id, file);
        }
    }

    /**
     * Null when the id has no file, or its file is gone.
     */
    public File get(String id) {
        File f = mFiles.get(id);
        return f != null && f.isFile() ? f : null;
    }
}
