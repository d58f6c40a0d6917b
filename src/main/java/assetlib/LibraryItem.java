package assetlib;

/**
 * An entry of the image library.
 */
public abstract class LibraryItem {

    public final String id;

    protected LibraryItem(String id) {
        this.id = id;
    }

    /**
     * Locked entries come with the app and cannot be cut.
     */
    public abstract boolean isLocked();
}
