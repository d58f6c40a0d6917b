package ru.prinoto.stickman.editor2.data;

import android.graphics.Bitmap;

/**
 * What and where to save: the item archive path, its own and pack name, the thumb and how the
 * vector layer of the bone pictures is written.
 */
public class SaveItemConfig {

    public String dstPath;

    public String ownName;

    public String packName;

    public Bitmap thumb;

    /**
     * Write the SVG of each bone picture frame next to its bitmap.
     */
    public boolean withSVG;

    /**
     * Embed the bitmaps of the SVG commands into the SVG itself instead of separate files.
     */
    public boolean oldSVGFormat;
}
