package ru.prinoto.stickman.editor2.skeleton.clips;

import java.io.File;

/**
 * Representation of an imported clip.
 * <p>Basically it is just a filename we can read later</p>
 */
public class Clip {

    public File mFile;

    // displayed in the UI
    public String mDisplayName;

    /**
     * Stores both arguments as given; neither is checked for null.
     */
    public Clip(File file, String displayName) {
        mFile = file;
        mDisplayName = displayName;
    }
}
