/*
 * Reads a zip from a content Uri and stores each PNG entry as a new library picture through
 * ImageFiles.savePng, returning the new ids in archive order.
 */
package assetlib;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.prinoto.stickman.StickmanApp;

/**
 * Puts the PNG pictures of a zip archive into the image library and gives their ids.
 */
public class UriLoader implements Callable<List<String>> {

    private final Uri mUri;

    public UriLoader(Uri zip, int flags) {
        mUri = zip;
    }

    @Override
    public List<String> call() throws Exception {
        List<String> ids = new ArrayList<>();
        InputStream raw = StickmanApp.sInstance.getContentResolver().openInputStream(mUri);
        // openInputStream can give null, and that is turned into an IOException for the caller.
        if (raw == null) {
            throw new IOException("Cannot open " + mUri);
        }
        try (ZipInputStream zis = new ZipInputStream(raw)) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                // Lower-casing with Locale.US makes ".PNG" match on any device locale. Directories
                // and other files are skipped.
                if (!e.isDirectory() && e.getName().toLowerCase(Locale.US).endsWith(".png")) {
                    // savePng reads the entry until the zip stream reports its end and leaves the
                    // stream open, so the loop can go on to the next entry.
                    ids.add(ImageFiles.savePng(zis));
                }
                zis.closeEntry();
            }
        }
        // An archive with no PNG fails as a whole. Pictures saved before an error partway through
        // stay in the library.
        if (ids.isEmpty()) {
            throw new IOException("No pictures in " + mUri);
        }
        return ids;
    }
}
