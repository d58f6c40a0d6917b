package assetlib;

import java.io.File;

/**
 * A picture the user put into the library, kept as a PNG file.
 */
public class ImageItem extends LibraryItem {

    public final File file;

    public ImageItem(String id, File file) {
        super(id);
        this.file = file;
    }

    @Override
    public boolean isLocked() {
        return false;
    }
}
