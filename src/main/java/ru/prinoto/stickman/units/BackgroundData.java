/*
 * Models a scene background as a single string and resolves it into a type, files, thumbnails and
 * drawing. A string without a colon is a solid colour such as "#ffffff". One with a dot before a
 * later colon is an external pack background. One starting with "usermade:" is a user-made
 * archive, and any other "scene:name" is an embedded asset. Each static helper classifies the
 * string with getBgType and then picks assets, pack zips or user archives by the scene and
 * own-name parts that Scene extracts.
 */
package ru.prinoto.stickman.units;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;

import com.lansatro.commons.utils.GeneralMatrixUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.core.PictureMove;
import ru.prinoto.stickman.features.background.BackgroundAsyncCache;
import ru.prinoto.stickman.features.background.BackgroundUtils;

public class BackgroundData {
    
    public enum BG_TYPE {
        BG_EMBEDDED,
        BG_SOLID,
        BG_PACK,
        BG_USER_MADE;
    }

    public static class BgDrawer {
        /**
         * One Paint is shared by every draw call, so draw resets it first to drop the previous
         * filter, style and colour.
         */
        private static Paint sOpPaint = new Paint();

        public static void draw(String aBgStr, Canvas aCanvas,
                                PictureMove aBgMove, Scene aSc,
                                ColorFilter aFilter, PictureMove aExt) {
            sOpPaint.reset();
            sOpPaint.setColorFilter(aFilter);

            // Images come from the async background cache and are placed by the move's matrix; a
            // solid colour fills the whole scene rectangle instead.
            if (getBgType(aBgStr) != BackgroundData.BG_TYPE.BG_SOLID) {
                Matrix m = GeneralMatrixUtils.matrix();
                aBgMove.toMatrix(m);
                aCanvas.drawBitmap(BackgroundAsyncCache.getInstance().get(aBgStr), m, sOpPaint);
            } else {
                sOpPaint.setStyle(Paint.Style.FILL);
                sOpPaint.setColor(Color.parseColor(aBgStr));
                aCanvas.drawRect(0f, 0f, aSc.mSize.w, aSc.mSize.h, sOpPaint);
            }
        }
    }

    public static String WHITE_SOLID = "#ffffff";
    public static final String USERMADE_PREFIX = "usermade:";

    private String mStringBg = WHITE_SOLID;

    public BackgroundData(String aS) {
        mStringBg = aS;
    }

    /**
     * The writable directory is checked before the read-only one, so a same-named archive in the
     * first wins. When neither exists this throws IllegalStateException, which getTimestamp,
     * isVector and getThumb pass on.
     */
    public static File findArchiveOfUsermade(String aFullBg) {

        File f1 = new File(StickmanApp.CUSTOM_BG_DIR, Scene.extractOwnName(aFullBg) + ".zip");
        if (f1.exists()) {
            return f1;
        } else {
            File f2 = new File(StickmanApp.CUSTOM_BG_DIR_RO, Scene.extractOwnName(aFullBg) + ".zip");
            if (f2.exists()) {
                return f2;
            } else {
                throw new IllegalStateException("No bg archive for " + aFullBg);
            }
        }
    }

    public static BG_TYPE getBgType(String aFullPath) {
        // The order of checks matters: the pack pattern is tested before the user-made prefix.
        // "a.b:c" is a pack, "usermade:x" is user-made, "common:tree" is embedded, and "#ff0000"
        // is solid.
        if (aFullPath.contains(":")) {
            if (aFullPath.matches(".+\\..+:.+")) {
                return BG_TYPE.BG_PACK;
            } else if (aFullPath.startsWith(USERMADE_PREFIX)) {
                return BG_TYPE.BG_USER_MADE;
            } else {
                return BG_TYPE.BG_EMBEDDED;
            }
        } else {
            return BG_TYPE.BG_SOLID;
        }
    }

    @Deprecated
    public static boolean isVector(String aFullPath) throws IOException {
        // Embedded backgrounds count as vector only in the "common" scene; user-made ones do when
        // their archive holds bg.svg.
        if (getBgType(aFullPath) == BG_TYPE.BG_EMBEDDED) {
            String sceneName = Scene.extractSceneName(aFullPath);
            return "common".equals(sceneName);
        } else if (getBgType(aFullPath) == BG_TYPE.BG_USER_MADE) {
            return ZipUtils.hasFile(findArchiveOfUsermade(aFullPath).getAbsolutePath(), "bg.svg");
        } else {
            return false;
        }
    }


    public static boolean isSolid(String aFullPath) {
        return getBgType(aFullPath) == BG_TYPE.BG_SOLID;
    }

    public static int getSolid(String aFullPath) {
        // Color.parseColor throws IllegalArgumentException for a string that is not a colour.
        return Color.parseColor(aFullPath);
    }

    public static long getTimestamp(String aFullName) {
        if (getBgType(aFullName) == BG_TYPE.BG_USER_MADE) {
            // Only user-made backgrounds report a file time, the archive's last-modified value;
            // every other type gives 0.
            return findArchiveOfUsermade(aFullName).lastModified();
        } else {
            return 0;
        }
    }

    public static String prepareExternalPackBg(String aFullBg) throws IOException {
        // Returns null when the pack zip is missing. Otherwise it extracts bg.png next to the zip
        // and renames it to <own name>.png, returning that absolute path.
        File f = new File(pathToExternalPackZip(aFullBg));
        if (!f.exists()) {
            return null;
        }

        File dir = f.getParentFile();

        ZipUtils.unpack(f.toString(), "bg.png", dir.toString());

        String name = Scene.extractOwnName(aFullBg);

        File src = new File(dir, "bg.png");
        File dest = new File(dir, name + ".png");
        src.renameTo(dest);

        return dest.getAbsolutePath();
    }

    public static String pathToExternalPackZip(String aFullBg) {
        String name = Scene.extractOwnName(aFullBg);
        // The pack's background directory comes from the scene part, and the zip is named after
        // the own part.
        return ExternalPack.getPath(Scene.extractSceneName(aFullBg), ExternalPack.ASSET.BGS) + "/" + name + ".zip";
    }


    public static String makePathToOwn(String aScene, String aOwn) {
        // Asset folder of an embedded background; getThumb appends /thumb.png to it.
        return "bgs/" + aScene + "/" + aOwn;
    }

    public static String makePathToUsermade(String aFullPathWithPrefix) {
        String name = Scene.extractOwnName(aFullPathWithPrefix);
        File src = new File(StickmanApp.CUSTOM_BG_DIR, name + ".zip");
        return src.getAbsolutePath();
    }

    public static String makePathToUsermadeRO(String aFullPathWithPrefix) {
        String name = Scene.extractOwnName(aFullPathWithPrefix);
        File src = new File(StickmanApp.CUSTOM_BG_DIR_RO, name + ".zip");
        return src.getAbsolutePath();
    }


    /**
     * Every branch yields a bitmap or falls back to the stub, so the result is never null, but it
     * may be the shared stub instance. Solid colours become a THUMB_SIZE square of that colour.
     * aOpts is applied to embedded and user-made thumbnails but not to pack ones.
     */
    public static Bitmap getThumb(String aFullPath, BitmapFactory.Options aOpts) throws IOException {
        Bitmap b = null;
        InputStream is = null;

        switch (getBgType(aFullPath)) {
            case BG_SOLID:
                b = Bitmap.createBitmap(ScrProps.THUMB_SIZE, ScrProps.THUMB_SIZE, Bitmap.Config.ARGB_8888);
                b.eraseColor(Color.parseColor(aFullPath));
                break;

            case BG_EMBEDDED:
                String own = Scene.extractOwnName(aFullPath);
                String scene = Scene.extractSceneName(aFullPath);

                try {
                    Context c = StickmanApp.sInstance;

                    // An embedded string with an empty scene part reads its thumbnail from the
                    // "common" folder.
                    if (!TextUtils.isEmpty(scene)) {
                        is = c.getAssets().open(makePathToOwn(scene,  own) + "/thumb.png");
                    } else {
                        is = c.getAssets().open(makePathToOwn("common",  own) + "/thumb.png");
                    }
                    b = BitmapFactory.decodeStream(is, null, aOpts);
                } finally {
                    // The stream is closed even when decoding fails; an IOException from opening
                    // the asset still reaches the caller.
                    IOUtils.closeQuietly(is);
                }

                break;

            case BG_PACK:
                b = ZipUtils.getBitmap(pathToExternalPackZip(aFullPath), "thumb.png");
                break;

            case BG_USER_MADE:
                b = ZipUtils.getBitmap(findArchiveOfUsermade(aFullPath), "thumb.png", aOpts);
                break;
        }

        if (b == null) {
            b = BackgroundUtils.sStubBitmap;
        }
        return b;
    }



    public String toString() {
        return mStringBg;
    }

    @Override
    public boolean equals(Object aO) {
        if (aO != null && aO instanceof BackgroundData) {
            // TextUtils.equals treats two null strings as equal, so the comparison is null-safe.
            return TextUtils.equals(((BackgroundData) aO).mStringBg, mStringBg);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Null and empty strings both hash to 0, which keeps hashCode consistent with equals and
        // avoids a null dereference.
        return TextUtils.isEmpty(mStringBg) ? 0 : mStringBg.hashCode();
    }

    @Deprecated
    public boolean isSolid() {
        return getBgType(mStringBg) == BG_TYPE.BG_SOLID;
    }

    public boolean isBm() {
        // True for embedded, pack and user-made backgrounds alike, that is every type drawn from a
        // bitmap.
        return !isSolid();
    }

    public BG_TYPE getType() {
        return getBgType(mStringBg);
    }
}
