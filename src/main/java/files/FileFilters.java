/*
 * Accepts regular files whose lower-cased name ends with the extension for the kind, so "Font.TTF"
 * passes kind 5; folders and unknown kinds are always rejected.
 */
package files;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Files of one kind in a pack folder: 3 items (.ati), 4 backgrounds (.zip), 5 fonts (.ttf, .otf).
 */
public class FileFilters implements FileFilter {

    private final int mKind;

    public FileFilters(int kind) {
        mKind = kind;
    }

    @Override
    public boolean accept(File file) {
        if (!file.isFile()) {
            return false;
        }
        // Locale.US keeps the case folding the same whatever the device language.
        String name = file.getName().toLowerCase(Locale.US);
        switch (mKind) {
            case 3:
                return name.endsWith(".ati");
            case 4:
                return name.endsWith(".zip");
            case 5:
                return name.endsWith(".ttf") || name.endsWith(".otf");
            default:
                return false;
        }
    }
}
