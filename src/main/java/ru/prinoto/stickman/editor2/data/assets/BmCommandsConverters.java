package ru.prinoto.stickman.editor2.data.assets;

import android.graphics.Bitmap;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.fingerpaint.commands.BitmapCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CachedBitmapCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.ICommand;
import ru.prinoto.stickman.editor2.fingerpaint.model.PictureFrame;

/**
 * Converts the bitmap commands of a frame between the two SVG forms: embedded (base64 pixels in the
 * SVG, {@link BitmapCommand}) and stored (a "dbid" reference to a bitmap kept aside,
 * {@link CachedBitmapCommand}).
 */
public class BmCommandsConverters {

    public static boolean hasStoredBitmapCommands(@Nonnull PictureFrame frame) {
        if (frame.mCommands == null) {
            return false;
        }
        for (ICommand c : frame.mCommands.list()) {
            if (c instanceof CachedBitmapCommand) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasEmbeddedBitmapCommands(@Nonnull PictureFrame frame) {
        if (frame.mCommands == null) {
            return false;
        }
        for (ICommand c : frame.mCommands.list()) {
            if (c instanceof BitmapCommand) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces each stored bitmap command of the frame by an embedded one holding the bitmap from
     * the repository, keeping its transform.
     */
    public static void convertToEmbeddedBitmaps(@Nonnull PictureFrame frame, @Nonnull SvgBitmapsRepository repo) {
        ListIterator<ICommand> iter = frame.mCommands.list().listIterator();
        while (iter.hasNext()) {
            ICommand c = iter.next();
            if (c instanceof CachedBitmapCommand) {
                CachedBitmapCommand stored = (CachedBitmapCommand) c;
                BitmapCommand embedded = new BitmapCommand(repo.loadEmbeddedBitmap(stored.mStoredId));
                embedded.mTransform.set(stored.mTransform);
                iter.set(embedded);
            }
        }
    }

    /**
     * Replaces each embedded bitmap command of the frame by a stored one under a new id, keeping its
     * transform.
     *
     * @return the bitmaps under their new ids, to be written next to the SVG
     */
    public static Iterable<SaveAssetsRepositoryImpl.NamedSvgBitmap> convertToStoredBitmaps(@Nonnull PictureFrame frame) {
        List<SaveAssetsRepositoryImpl.NamedSvgBitmap> res = new LinkedList<>();
        Set<String> usedIds = new HashSet<>();
        ListIterator<ICommand> iter = frame.mCommands.list().listIterator();
        while (iter.hasNext()) {
            ICommand c = iter.next();
            if (c instanceof BitmapCommand) {
                BitmapCommand embedded = (BitmapCommand) c;
                Bitmap bm = embedded.mBitmap;
                String id = SvgBitmapsRepository.generateId(bm);
                // ids are made of size and time, so equal-sized bitmaps may get the same one
                for (int n = 1; usedIds.contains(id); n++) {
                    id = SvgBitmapsRepository.generateId(bm) + "_" + n;
                }
                usedIds.add(id);
                CachedBitmapCommand stored = new CachedBitmapCommand(id);
                stored.mTransform.set(embedded.mTransform);
                iter.set(stored);
                res.add(new SaveAssetsRepositoryImpl.NamedSvgBitmap(id, bm));
            }
        }
        return res;
    }

    /**
     * Puts the bitmap into the repository.
     *
     * @return a command referring to the stored bitmap
     */
    public static CachedBitmapCommand store(@Nonnull Bitmap bm, @Nonnull SvgBitmapsRepository repo) {
        String id = repo.storeEmbeddedBitmap(bm);
        return new CachedBitmapCommand(id);
    }
}
