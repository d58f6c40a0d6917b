package tu;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import assetlib.ImageFiles;

/**
 * The image library as seen by the editors that pick pictures from it. A sequence is stored as
 * the images whose ids are the sequence id, an underscore and their number.
 */
public class ImageLibrary {

    public static final ImageLibrary INSTANCE = new ImageLibrary();

    /**
     * The library folder, once an editor has connected before picking.
     */
    public File connection;

    public void connect() {
        connection = ImageFiles.dir();
    }

    public ArrayList<Uri> sequenceUris(String sequenceId) {
        File[] files = connection.listFiles((dir, name) -> name.startsWith(sequenceId + "_") && name.endsWith(".png"));
        ArrayList<Uri> uris = new ArrayList<>();
        if (files == null) return uris;
        Arrays.sort(files, (a, b) -> {
            String na = a.getName(), nb = b.getName();
            return na.length() != nb.length() ? na.length() - nb.length() : na.compareTo(nb);
        });
        for (File f : files) uris.add(Uri.fromFile(f));
        return uris;
    }
}
