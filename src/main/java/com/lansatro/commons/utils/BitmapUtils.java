package com.lansatro.commons.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Bitmap loading and comparison helpers, plus the shared 1x1 placeholder.
 */
public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    /**
     * A transparent 1x1 bitmap used as a placeholder where a bitmap is required but none is
     * available. sOnePixel is the same object.
     */
    public static final Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    public static final Bitmap sOnePixel = pixel;

    private interface StreamSource {
        InputStream open() throws IOException;
    }

    /**
     * True for the same object, for two nulls, or for two bitmaps with equal size, config and
     * pixels.
     */
    public static boolean same(@Nullable Bitmap a, @Nullable Bitmap b) {
        if (a == b) {
            return true;
        }
        return a != null && b != null && a.sameAs(b);
    }

    /**
     * A hash of the size and pixels, so bitmaps for which same() is true get equal values. A null
     * bitmap gives 0.
     */
    public static int checksum(@Nullable Bitmap bm) {
        if (bm == null) {
            return 0;
        }
        int w = bm.getWidth();
        int h = bm.getHeight();
        int hash = 31 * w + h;
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bm.getPixels(row, 0, w, 0, y, w, 1);
            hash = 31 * hash + Arrays.hashCode(row);
        }
        return hash;
    }

    /**
     * Decodes the image at uri, subsampled by a power of two while it stays at least w x h. For
     * example a 4000x3000 photo asked for at 800x480 is decoded at 1000x750. A null config keeps
     * the decoder default. Throws IOException when the uri cannot be read or decoded.
     */
    @Nonnull
    public static Bitmap getReasonableBitmap(@Nonnull Uri uri, int w, int h, @Nullable Bitmap.Config config) throws IOException {
        return decodeSampled(() -> openUri(StaticContextHolder.mCtx, uri), w, h, config);
    }

    /**
     * Same as getReasonableBitmap for a file in the app's assets.
     */
    @Nonnull
    public static Bitmap getReasonableBitmapFromAssets(@Nonnull String assetPath, int w, int h, @Nullable Bitmap.Config config) throws IOException {
        return decodeSampled(() -> StaticContextHolder.mCtx.getAssets().open(assetPath), w, h, config);
    }

    /**
     * Decodes the image at uri at full size, with no memory checks.
     */
    @Nonnull
    public static Bitmap getBitmapNoChecks(@Nonnull Uri uri, @Nullable Bitmap.Config config) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        if (config != null) {
            opts.inPreferredConfig = config;
        }
        return decode(() -> openUri(StaticContextHolder.mCtx, uri), opts);
    }

    /**
     * Like getReasonableBitmap, but never throws: when memory runs out the sample size is doubled
     * and decoding is retried a few times, and any failure gives null. Without keepAlpha the
     * bitmap is decoded as RGB_565, which takes half the memory of ARGB_8888 (fine for photos).
     */
    @Nullable
    public static Bitmap getSafeOptimizedBitmap(@Nonnull Context ctx, @Nonnull Uri uri, int w, int h, boolean keepAlpha) {
        StreamSource source = () -> openUri(ctx, uri);
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sampleSize(source, w, h);
            opts.inPreferredConfig = keepAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            for (int attempt = 0; attempt < 4; attempt++) {
                try {
                    return decode(source, opts);
                } catch (OutOfMemoryError e) {
                    Log.w(TAG, "Out of memory at sample size " + opts.inSampleSize + ", retrying");
                    opts.inSampleSize *= 2;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot load " + uri, e);
        }
        return null;
    }

    @Nonnull
    private static Bitmap decodeSampled(@Nonnull StreamSource source, int w, int h, @Nullable Bitmap.Config config) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize(source, w, h);
        if (config != null) {
            opts.inPreferredConfig = config;
        }
        return decode(source, opts);
    }

    /**
     * The largest power of two that keeps the decoded image at least reqW x reqH. A
     * non-positive requested size gives 1.
     */
    private static int sampleSize(@Nonnull StreamSource source, int reqW, int reqH) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream is = source.open()) {
            BitmapFactory.decodeStream(is, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Not an image");
        }
        int sample = 1;
        if (reqW <= 0 || reqH <= 0) {
            return sample;
        }
        while (bounds.outWidth / (sample * 2) >= reqW && bounds.outHeight / (sample * 2) >= reqH) {
            sample *= 2;
        }
        return sample;
    }

    @Nonnull
    private static Bitmap decode(@Nonnull StreamSource source, @Nonnull BitmapFactory.Options opts) throws IOException {
        Bitmap bm;
        try (InputStream is = source.open()) {
            bm = BitmapFactory.decodeStream(is, null, opts);
        }
        if (bm == null) {
            throw new IOException("Cannot decode the image");
        }
        return bm;
    }

    @Nonnull
    private static InputStream openUri(@Nonnull Context ctx, @Nonnull Uri uri) throws IOException {
        InputStream is = ctx.getContentResolver().openInputStream(uri);
        if (is == null) {
            throw new FileNotFoundException("Cannot open " + uri);
        }
        return is;
    }
}
