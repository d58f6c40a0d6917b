/*
 * Runs library work on one given value as a Callable, with the job picked by kind. It can import
 * sounds from URIs, delete a sound or a picture file, or make a blank BonePaperDocument. A delete
 * counts a file that is already gone as done and throws for anything it cannot remove, so the
 * caller sees either true or an exception. A sound import reads through the app's ContentResolver
 * and streams each URI into SoundRegistry.dir(), under an id from SoundRegistry.freeId.
 */
package work;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.lansatro.commons.utils.ScrProps;

import assetlib.ImageItem;
import assetlib.LibraryItem;
import ou.BonePaperDocument;
import ru.prinoto.stickman.StickmanApp;
import sounds.SoundItem;
import sounds.SoundRegistry;

/**
 * Library work on a given value. Kind 6 copies shared sound files into the library and gives
 * their ids; kind 7 deletes a sound; kind 8 deletes a picture; kind 16 makes the blank paper of a
 * bone paper screen in background mode, screen-sized.
 */
public class ValueSupplier implements Callable<Object> {

    private final Object mValue;
    private final int mKind;

    public ValueSupplier(Object value, int kind) {
        mValue = value;
        mKind = kind;
    }

    @Override
    public Object call() throws Exception {
        switch (mKind) {
            case 6: {
                List<String> ids = new ArrayList<>();
                // One failing URI throws out of the loop: sounds copied before it stay in the
                // folder, and no list is returned.
                for (Object uri : (List<?>) mValue) {
                    ids.add(importSound((Uri) uri));
                }
                return ids;
            }
            case 7: {
                SoundItem sound = (SoundItem) mValue;
                // delete() also returns false for a missing file, so only a file that still exists
                // after the attempt is an error.
                if (!sound.file.delete() && sound.file.exists()) {
                    throw new IOException("Cannot delete " + sound.file);
                }
                // The sibling file with ".lipsync" appended is removed too, and its result is
                // ignored because it may not exist.
                new File(sound.file.getPath() + ".lipsync").delete();
                return true;
            }
            case 8: {
                LibraryItem item = (LibraryItem) mValue;
                // Locked items and items that are not ImageItem are refused before any file is
                // touched.
                if (item.isLocked() || !(item instanceof ImageItem)) {
                    throw new IllegalStateException("Cannot delete " + item.id);
                }
                File f = ((ImageItem) item).file;
                if (!f.delete() && f.exists()) {
                    throw new IOException("Cannot delete " + f);
                }
                return true;
            }
            case 16: {
                int side = BonePaperDocument.MAX_SIDE;
                // Each side is clamped to the range 1 to MAX_SIDE: a screen width of 0 becomes 1,
                // and one above MAX_SIDE becomes MAX_SIDE.
                return new BonePaperDocument(Math.min(side, Math.max(1, ScrProps.screenWidth)),
                        Math.min(side, Math.max(1, ScrProps.screenHeight)));
            }
            default:
                throw new IllegalArgumentException("kind " + mKind);
        }
    }

    private static String importSound(Uri uri) throws IOException {
        ContentResolver resolver = StickmanApp.sInstance.getContentResolver();
        String name = null;
        // Only content URIs are queried for a display name, and other URIs fall through to their
        // last path segment.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor c = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    name = c.getString(0);
                }
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        // A null or blank name is replaced by "sound" plus the current time in milliseconds.
        if (name == null || name.trim().isEmpty()) {
            name = "sound" + System.currentTimeMillis();
        }
        // getName() keeps only the last part, so a name such as "music/a.mp3" becomes "a.mp3"
        // before freeId picks the id.
        String id = SoundRegistry.freeId(new File(name).getName());
        File out = new File(SoundRegistry.dir(), id);
        try (InputStream is = resolver.openInputStream(uri); FileOutputStream fos = new FileOutputStream(out)) {
            // By this point FileOutputStream has already created the output file, so a null stream
            // still leaves a file, and the catch below removes it.
            if (is == null) {
                throw new IOException("Cannot open " + uri);
            }
            byte[] buf = new byte[16 * 1024];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = is.read(buf)) > 0) {
                fos.write(buf, 0, n);
            }
        } catch (IOException e) {
            // A half-written or empty output file is removed before the error is passed on.
            out.delete();
            throw e;
        }
        return id;
    }
}
