/*
 * Static helpers for background archives: two thumbnail caches, copying an archive into a custom
 * directory, reading pack metadata, packing a bitmap into a zip, and ordering background ids by
 * type. A user-made background is "<name>.zip" in CUSTOM_BG_DIR or CUSTOM_BG_DIR_RO, holding
 * bg.png or bg.jpg and thumb.png. wrapBitmapIntoArchive writes that layout and returns a
 * "usermade:" id. The flag chooses between the writable and the read-only directory.
 */
package ru.prinoto.stickman.features.background;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.LruCache;

import com.lansatro.commons.utils.AsyncLruCache;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.GSON;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.BackgroundData;

public class BackgroundUtils {

    public static final String ACTION_ITEM_BROADCAST = "bg_thumb_loaded";

    /**
     * Side in pixels of the stub bitmaps and of thumbnails generated in wrapBitmapIntoArchive.
     */
    public static final int THUMB_SIZE = 90;

    /**
     * Transparent 90x90 bitmap shared by the async thumbnail cache for pending and failed loads.
     */
    public static Bitmap sStubBitmap;

    static {
        sStubBitmap = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);
        sStubBitmap.eraseColor(Color.TRANSPARENT);
    }

    /**
     * Loads thumbnails through BackgroundData.getThumb with no decode options; a read error
     * returns the shared transparent stub rather than failing.
     */
    public static AsyncLruCache<String, Bitmap> sAsyncThumbsCache = new AsyncLruCache<String, Bitmap>(Integer.MAX_VALUE, ACTION_ITEM_BROADCAST) {

        @Override
        public Bitmap createStub(String key) {
            return sStubBitmap;
        }

        @Override
        public Bitmap createValue(String key) {
            try {
                return BackgroundData.getThumb(key, null);
            } catch (IOException e) {
                e.printStackTrace();
                return sStubBitmap;
            }
        }

    };

    /**
     * With maxSize Integer.MAX_VALUE and LruCache's default size of 1 per entry, entries are
     * effectively never evicted; create runs on a miss inside get().
     */
    public static LruCache<String, Bitmap> sThumbsCache = new LruCache<String, Bitmap>(Integer.MAX_VALUE) {
        private Bitmap mStubBitmap = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);

        {
            mStubBitmap.eraseColor(Color.TRANSPARENT);
        }

        @Override
        protected Bitmap create(String key) {
            try {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // Phones decode at half size in each dimension, e.g. a 200x200 thumbnail becomes
                // 100x100; tablets keep full size.
                opt.inSampleSize = EnvUtils.isTablet() ? 1 : 2;
                return BackgroundData.getThumb(key, opt);
            } catch (IOException e) {
                e.printStackTrace();
                // This cache has its own transparent stub, separate from sStubBitmap.
                return mStubBitmap;
            }
        }
    };

    /**
     * Copies the file at path to "<name>.zip" in the chosen custom directory and returns the new
     * absolute path, or null when the copy throws IOException.
     */
    public static String copyArchiveToCustomsDir(String path, String name, boolean isROSource) {
        final String customBgDir = isROSource ? StickmanApp.CUSTOM_BG_DIR_RO : StickmanApp.CUSTOM_BG_DIR;
        final String p = new File(customBgDir, name + ".zip").getAbsolutePath();
        try {
            FileUtils.copyFile(path, p, true);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return p;
    }

    /**
     * Metadata read from bgmeta.txt inside a pack archive; both fields default to empty strings.
     */
    public static class BgMeta {
        String name = "";
        public String author = "";

        /**
         * Malformed JSON yields an empty BgMeta instead of an exception.
         */
        public static BgMeta fromJson(String json) {
            try {
                return GSON.instance.fromJson(json, BgMeta.class);
            } catch (Exception e) {
                e.printStackTrace();
                return new BgMeta();
            }
        }

        public String toJson() {
            return GSON.instance.toJson(this);
        }

    }

    /**
     * Returns null for a non-pack uri, a missing archive or entry, empty or unreadable text, or
     * any exception while reading.
     */
    public static BgMeta getMeta(String uri) {
        if (BackgroundData.getBgType(uri) != BackgroundData.BG_TYPE.BG_PACK) {
            return null;
        }
        try {
            File file = new File(BackgroundData.pathToExternalPackZip(uri));
            if (file.exists() && ZipUtils.hasFile(file.getAbsolutePath(), "bgmeta.txt")) {
                // The reader always closes the stream and turns a read error into an empty string,
                // which the emptiness check below treats as no metadata.
                String s = ZipUtils.fromZip(file, "bgmeta.txt", (InputStream is) -> {
                    try {
                        return IOUtils.toString(is);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return "";
                    } finally {
                        IOUtils.closeQuietly(is);
                    }
                });
                if (!TextUtils.isEmpty(s)) return BgMeta.fromJson(s);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    // looks for the archive in the read-only backgrounds dir
    public static boolean isCached(String bgname) {
        final File bgzip = new File(StickmanApp.CUSTOM_BG_DIR_RO, bgname + ".zip");
        return bgzip.exists();
    }

    /**
     * Writes bm and a thumbnail into "<name>.zip" and returns its "usermade:" id; an existing
     * archive of that name is replaced.
     */
    public static String wrapBitmapIntoArchive(@Nonnull Bitmap bm, @Nullable Bitmap thumb, String name, boolean readOnly, Bitmap.CompressFormat format) throws IOException {
        if (thumb == null) {
            thumb = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);
            thumb.eraseColor(Color.WHITE);

            Matrix m = new Matrix();
            // Scales so that the shorter side fills THUMB_SIZE: a 1920x1080 bitmap gets 90/1080 ≈
            // 0.083, drawing 160x90 from the top-left and cropping it to 90x90 over a white fill.
            float scale = (float)THUMB_SIZE / Math.min(bm.getWidth(), bm.getHeight());
            m.setScale(scale, scale);

            Canvas c = new Canvas(thumb);
            c.drawBitmap(bm, m, null);
        }

        final String customBgDir = readOnly ? StickmanApp.CUSTOM_BG_DIR_RO : StickmanApp.CUSTOM_BG_DIR;
        File outFile = new File(customBgDir, name + ".zip");

        if (outFile.exists()) {
            outFile.delete();
        }

        outFile.createNewFile();

        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outFile)))) {

            // PNG is written at quality 100, other formats at 80; the entry is named bg.png or
            // bg.jpg to match, the same names BackgroundAsyncCache looks for.
            int quality = format == Bitmap.CompressFormat.PNG ? 100 : 80;
            final String name_format = format == Bitmap.CompressFormat.PNG ? "bg.png" : "bg.jpg";
            ZipEntry ze = new ZipEntry(name_format);

            zos.putNextEntry(ze);

            bm.compress(format, quality, zos);
            zos.closeEntry();

            ze = new ZipEntry("thumb.png");
            zos.putNextEntry(ze);
            thumb.compress(format, quality, zos);
            zos.closeEntry();

        }

        return "usermade:" + name;
    }


    /**
     * Orders ids by type: user-made first, then embedded, then pack, then anything else.
     */
    public static class BgComparator implements Comparator<String> {

        private int val(String s) {
            switch(BackgroundData.getBgType(s)) {
                case BG_USER_MADE:
                    return 0;
                case BG_EMBEDDED:
                    return 1;
                case BG_PACK:
                    return 2;
                default:
                    return 3;
            }
        }

        @Override
        public int compare(String lhs, String rhs) {
            // Ranks are 0 to 3, so the difference cannot overflow; two ids of the same type
            // compare as equal.
            return val(lhs) - val(rhs);
        }
    }


}
