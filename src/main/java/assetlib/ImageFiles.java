/*
 * Stores library pictures as files under the app's files directory. newId picks a name not yet on
 * disk, and save and savePng write the file under that name, deleting it again when writing fails.
 * all lists what is there and turns each file name back into an id.
 */
package assetlib;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.prinoto.stickman.StickmanApp;

/**
 * The image library's files: one PNG per picture, named by its id.
 */
public class ImageFiles {

    public static File dir() {
        File dir = new File(StickmanApp.sInstance.getFilesDir(), "library/images");
        // The directory is created on every call, so callers can write without checking for it.
        dir.mkdirs();
        return dir;
    }

    public static File fileFor(String id) {
        return new File(dir(), id + ".png");
    }

    /**
     * If "img" plus the current millis is taken, the suffixes _1, _2 and so on are tried until a
     * free name is found. The method is synchronized, so calls in this process do not run the
     * search at the same time.
     */
    public static synchronized String newId() {
        String base = "img" + System.currentTimeMillis();
        String id = base;
        for (int i = 1; fileFor(id).exists(); i++) {
            id = base + "_" + i;
        }
        return id;
    }

    /**
     * Writes the picture as a new library entry and returns its id.
     */
    public static String save(Bitmap bitmap) throws IOException {
        String id = newId();
        File out = fileFor(id);
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // compress returning false is turned into an IOException, so the catch below removes
            // the partial file.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                throw new IOException("Cannot write " + out);
            }
        } catch (IOException e) {
            out.delete();
            throw e;
        }
        return id;
    }

    /**
     * Copies PNG data as it is into a new library entry and returns its id.
     */
    public static String savePng(InputStream png) throws IOException {
        String id = newId();
        File out = fileFor(id);
        try (FileOutputStream fos = new FileOutputStream(out)) {
            byte[] buf = new byte[16 * 1024];
            int n;
            // The input is read to its end but not closed here. The caller owns it, which lets
            // UriLoader pass one zip entry at a time.
            while ((n = png.read(buf)) > 0) {
                fos.write(buf, 0, n);
            }
        } catch (IOException e) {
            out.delete();
            throw e;
        }
        return id;
    }

    /**
     * The library's pictures, oldest first.
     */
    public static List<LibraryItem> all() {
        File[] files = dir().listFiles((d, name) -> name.endsWith(".png"));
        List<LibraryItem> items = new ArrayList<>();
        if (files == null) {
            return items;
        }
        // Sorted by modification time, with ties broken by name so that equal times still give a
        // stable order.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()) != 0
                ? Long.compare(a.lastModified(), b.lastModified()) : a.getName().compareTo(b.getName()));
        for (File f : files) {
            // Dropping the last four characters, ".png", gives back the id that fileFor used.
            items.add(new ImageItem(f.getName().substring(0, f.getName().length() - 4), f));
        }
        return items;
    }
}
