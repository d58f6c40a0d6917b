package com.lansatro.commons.utils;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nullable;

/**
 * Stream helpers. The copy methods never close the streams they are given; copyFrom and
 * copyFromAssets close only the streams they open themselves.
 */
public class IOUtils {
    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * A null argument is ignored, and an IOException from close() is swallowed.
     */
    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns the number of bytes copied, or -1 if that number does not fit into an int (the
     * data is copied in full anyway).
     */
    public static int copy(InputStream in, OutputStream out) throws IOException {
        long count = copyLarge(in, out);
        return count > Integer.MAX_VALUE ? -1 : (int) count;
    }

    /**
     * Copies until the end of in and returns the number of bytes copied.
     */
    public static long copyLarge(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            count += read;
        }
        return count;
    }

    /**
     * Reads the rest of the stream as UTF-8.
     */
    public static String toString(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        copyLarge(in, baos);
        return baos.toString(Formats.UTF_8);
    }

    /**
     * Writes the asset to destPath, replacing any existing file.
     */
    public static void copyFromAssets(AssetManager assets, String assetPath, String destPath) throws IOException {
        try (InputStream in = assets.open(assetPath)) {
            copyFrom(in, destPath);
        }
    }

    /**
     * Writes the rest of in to destPath, replacing any existing file, and returns the number of
     * bytes written. in stays open.
     */
    public static long copyFrom(InputStream in, String destPath) throws IOException {
        try (OutputStream out = new FileOutputStream(destPath)) {
            return copyLarge(in, out);
        }
    }
}
