/*
 * Description of a content pack read from JSON with StickmanApp.gson. extractFromPack reads it
 * from the pack's meta.txt entry, and getFromFile reads it from a file path.
 */
package ru.prinoto.stickman.units.manifest.pack;

import androidx.annotation.Keep;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ru.prinoto.stickman.StickmanApp;

import appcore.AppContext;

@Keep
public class PackMeta {

    private static final String META_FILE_NAME = "meta.txt";

    public int version;

    public boolean editableItems;

    public String mHumanName;

    public String mSysName;

    public String mAuthor;

    /**
     * Checks for the entry first, so a missing meta.txt raises IllegalStateException naming the
     * pack before any extraction is tried.
     */
    public static PackMeta extractFromPack(String packId) throws IOException {
        if (!AppContext.containsFile(packId, META_FILE_NAME)) {
            throw new IllegalStateException("No meta in pack " + packId);
        }
        ByteArrayOutputStream b = AppContext.extractFile(packId, META_FILE_NAME);
        // The bytes are decoded with the platform default charset.
        return StickmanApp.gson.fromJson(new String(b.toByteArray()), PackMeta.class);
    }

    public static PackMeta getFromFile(String packPath) throws IOException {
        String data = AppContext.readFile(packPath);
        return StickmanApp.gson.fromJson(data, PackMeta.class);
    }

}
