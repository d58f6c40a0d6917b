/*
 * Keeps the bitmaps referenced by SVG drawings in the bones database as PNG bytes, keyed by a
 * string id. Bitmaps are compressed to PNG when stored or updated and decoded on load, and bounds
 * reads only the image size without decoding the pixels.
 */
package ru.prinoto.stickman.editor2.data.assets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.data.db.BonesDatabase;
import ru.prinoto.stickman.editor2.data.db.SvgBitmapDTO;
import ru.prinoto.stickman.editor2.data.db.SvgDAO;

public class SvgBitmapsRepository {

    private static final String TAG = "SvgBitmapsRepository";

    private BonesDatabase mBonesDatabase;

    public SvgBitmapsRepository(Context ctx) {
        mBonesDatabase = BonesDatabase.build(ctx);
    }

    private SvgDAO dao() {
        return mBonesDatabase.svgDao();
    }

    /**
     * With inJustDecodeBounds set, the decode fills in only outWidth and outHeight, which are
     * returned as {width, height}.
     */
    private static int[] bounds(@Nonnull byte[] data) {
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bfo);
        return new int[] {bfo.outWidth, bfo.outHeight};
    }

    /**
     * For example, a 64x32 bitmap gives "svg_bm_64x32_" followed by the current milliseconds, so
     * two bitmaps of the same size stored in the same millisecond get the same id.
     */
    public static String generateId(@Nonnull Bitmap bm) {
        return String.format(Locale.getDefault(), "svg_bm_%dx%d_%d", bm.getWidth(), bm.getHeight(), System.currentTimeMillis());
    }

    private static Bitmap toBitmap(@Nonnull byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private static byte[] toBytes(@Nonnull Bitmap bm) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }

    public String[] allIds() {
        return mBonesDatabase.svgDao().allIds();
    }

    public void clear() {
        dao().clear();
    }

    public long count() {
        return dao().count();
    }

    /**
     * The stored PNG is fully decoded into a new Bitmap each time this is called.
     */
    public Bitmap loadEmbeddedBitmap(@Nonnull String id) {
        SvgBitmapDTO dto = dao().load(id);
        return toBitmap(dto.bitmap);
    }

    public int[] loadEmbeddedBitmapBounds(@Nonnull String id) {
        SvgBitmapDTO dto = dao().load(id);
        return bounds(dto.bitmap);
    }

    /**
     * Generates the id from the bitmap's size and the current time, and returns it so the caller
     * can reference the bitmap.
     */
    public String storeEmbeddedBitmap(@Nonnull Bitmap bm) {
        SvgBitmapDTO dto = new SvgBitmapDTO();
        dto.bitmap = toBytes(bm);
        dto.storedBmId = generateId(bm);
        dao().insert(dto);
        return dto.storedBmId;
    }

    /**
     * Same as above, but the caller supplies the id, for example when restoring a bitmap under a
     * name it already has.
     */
    public void storeEmbeddedBitmap(@Nonnull Bitmap bm, @Nonnull String svgBitmapId) {
        SvgBitmapDTO dto = new SvgBitmapDTO();
        dto.bitmap = toBytes(bm);
        dto.storedBmId = svgBitmapId;
        dao().insert(dto);
    }

    /**
     * Replaces the bytes stored under an existing id; the id itself stays the same.
     */
    public void updateEmbeddedBitmap(@Nonnull Bitmap bm, @Nonnull String svgBitmapId) {
        dao().update(svgBitmapId, toBytes(bm));
    }
}
