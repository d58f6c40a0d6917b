package com.lansatro.commons.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * File and directory helpers.
 */
public class FileUtils {
    /**
     * Characters that may not appear in a file name. Control characters are rejected as well.
     */
    private static final String ILLEGAL_CHARS = "/\\:*?\"<>|";

    public static void copyFile(String src, String dest, boolean preserveFileDate) throws IOException {
        copyFile(new File(src), new File(dest), preserveFileDate);
    }

    /**
     * Copies src over dest, creating dest's parent directories if needed. With preserveFileDate
     * dest gets the last-modified time of src. Copying a file onto itself is refused, because
     * opening the destination would truncate the source.
     */
    public static void copyFile(@Nonnull File src, @Nonnull File dest, boolean preserveFileDate) throws IOException {
        if (!src.isFile()) {
            throw new FileNotFoundException("Source is not a file: " + src);
        }
        if (src.getCanonicalPath().equals(dest.getCanonicalPath())) {
            throw new IOException("Source and destination are the same: " + src);
        }
        if (dest.isDirectory()) {
            throw new IOException("Destination is a directory: " + dest);
        }
        File parent = dest.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create directory " + parent);
        }

        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            IOUtils.copyLarge(in, out);
        }

        if (src.length() != dest.length()) {
            throw new IOException("Failed to copy the whole of " + src + " to " + dest);
        }
        if (preserveFileDate) {
            dest.setLastModified(src.lastModified());
        }
    }

    /**
     * True for a non-empty name that can be used as a single file name: no path separators, none
     * of \ : * ? " < > |, no control characters, and not "." or "..".
     */
    public static boolean isGoodFileName(@Nullable String name) {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            if (isIllegalChar(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces every character that isGoodFileName rejects with '_'. For example "a/b:c" becomes
     * "a_b_c".
     */
    public static String cleanFilename(@Nonnull String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(isIllegalChar(c) ? '_' : c);
        }
        return sb.toString();
    }

    private static boolean isIllegalChar(char c) {
        return c < 0x20 || c == 0x7f || ILLEGAL_CHARS.indexOf(c) >= 0;
    }

    public static boolean exists(@Nullable String path) {
        return path != null && new File(path).exists();
    }

    public static void cleanDirectory(@Nonnull String dir) throws IOException {
        cleanDirectory(new File(dir));
    }

    /**
     * Deletes everything inside dir and keeps dir itself. A missing dir is left alone. Every
     * child is tried, and an IOException naming the first failure is thrown at the end.
     */
    public static void cleanDirectory(@Nonnull File dir) throws IOException {
        if (!dir.exists()) {
            return;
        }
        if (!dir.isDirectory()) {
            throw new IOException("Not a directory: " + dir);
        }
        File[] children = dir.listFiles();
        if (children == null) {
            throw new IOException("Cannot list " + dir);
        }
        IOException failure = null;
        for (File child : children) {
            try {
                forceDelete(child);
            } catch (IOException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Deletes dir with everything inside it. A missing dir is left alone.
     */
    public static void deleteDirectory(@Nonnull File dir) throws IOException {
        if (!dir.exists()) {
            return;
        }
        cleanDirectory(dir);
        if (!dir.delete()) {
            throw new IOException("Cannot delete " + dir);
        }
    }

    private static void forceDelete(@Nonnull File file) throws IOException {
        if (file.isDirectory()) {
            deleteDirectory(file);
        } else if (!file.delete() && file.exists()) {
            throw new IOException("Cannot delete " + file);
        }
    }

    /**
     * The whole file, read into memory.
     */
    public static ByteArrayOutputStream fileAsBAOS(@Nonnull File file) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            IOUtils.copyLarge(in, baos);
        }
        return baos;
    }
}
