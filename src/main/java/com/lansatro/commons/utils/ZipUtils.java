package com.lansatro.commons.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reading and unpacking zip archives with java.util.zip. The password-protected variants go
 * through Zip4JTools.
 */
public class ZipUtils {

    /**
     * Reads one entry. The stream is handed over open; closing it is up to the reader.
     */
    public interface EntryReader<T> {
        T read(InputStream is) throws IOException;
    }

    public static boolean hasFile(String zip, String entry) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            return zipFile.getEntry(entry) != null;
        }
    }

    /**
     * The whole entry, read into memory. A missing entry gives an empty stream, not null and not
     * an exception.
     */
    @Nonnull
    public static ByteArrayOutputStream fetchFileAsByteArray(String zip, String entry) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry zipEntry = zipFile.getEntry(entry);
            if (zipEntry != null) {
                try (InputStream is = zipFile.getInputStream(zipEntry)) {
                    IOUtils.copyLarge(is, baos);
                }
            }
        }
        return baos;
    }

    /**
     * Same as above for an archive given as a stream, which is read up to the entry and left
     * open.
     */
    @Nonnull
    public static ByteArrayOutputStream fetchFileAsByteArray(InputStream zip, String entry) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ZipInputStream zis = new ZipInputStream(zip);
        ZipEntry zipEntry;
        while ((zipEntry = zis.getNextEntry()) != null) {
            if (zipEntry.getName().equals(entry)) {
                IOUtils.copyLarge(zis, baos);
                break;
            }
        }
        return baos;
    }

    /**
     * The entry as UTF-8 text; a missing entry gives "".
     */
    public static String entryAsString(String zip, String entry) throws IOException {
        return fetchFileAsByteArray(zip, entry).toString(Formats.UTF_8);
    }

    /**
     * Null when the entry is missing or cannot be decoded as an image.
     */
    @Nullable
    public static Bitmap getBitmap(String zip, String entry) throws IOException {
        return getBitmap(zip, entry, null);
    }

    @Nullable
    public static Bitmap getBitmap(File zip, String entry) throws IOException {
        return getBitmap(zip.getAbsolutePath(), entry, null);
    }

    @Nullable
    public static Bitmap getBitmap(File zip, String entry, @Nullable BitmapFactory.Options options) throws IOException {
        return getBitmap(zip.getAbsolutePath(), entry, options);
    }

    @Nullable
    public static Bitmap getBitmap(String zip, String entry, @Nullable BitmapFactory.Options options) throws IOException {
        byte[] bytes = fetchFileAsByteArray(zip, entry).toByteArray();
        if (bytes.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Opens the entry and passes its stream to reader; the archive is closed after reader
     * returns. Throws FileNotFoundException when the entry is missing.
     */
    public static <T> T fromZip(File zip, String entry, EntryReader<T> reader) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry zipEntry = zipFile.getEntry(entry);
            if (zipEntry == null) {
                throw new FileNotFoundException(entry + " is not in " + zip);
            }
            return reader.read(zipFile.getInputStream(zipEntry));
        }
    }

    /**
     * Names of all entries ending with extension, in archive order. For example ".name" may give
     * {"robot.name"}.
     */
    @Nonnull
    public static Set<String> findWithExtension(String zip, String extension) throws IOException {
        Set<String> result = new LinkedHashSet<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.endsWith(extension)) {
                    result.add(name);
                }
            }
        }
        return result;
    }

    /**
     * Same as above for an archive given as a stream, which is read to the end and left open.
     */
    @Nonnull
    public static Set<String> findWithExtension(InputStream zip, String extension) throws IOException {
        Set<String> result = new LinkedHashSet<>();
        ZipInputStream zis = new ZipInputStream(zip);
        ZipEntry zipEntry;
        while ((zipEntry = zis.getNextEntry()) != null) {
            if (zipEntry.getName().endsWith(extension)) {
                result.add(zipEntry.getName());
            }
        }
        return result;
    }

    /**
     * Extracts one entry to destDir/entry, creating directories as needed and replacing an
     * existing file, and returns that file. Throws FileNotFoundException when the entry is
     * missing.
     */
    @Nonnull
    public static File unpack(String zip, String entry, String destDir) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry zipEntry = zipFile.getEntry(entry);
            if (zipEntry == null) {
                throw new FileNotFoundException(entry + " is not in " + zip);
            }
            try (InputStream is = zipFile.getInputStream(zipEntry)) {
                return write(is, new File(destDir, entry));
            }
        }
    }

    /**
     * Same as above for an archive given as a stream, which is read up to the entry and left
     * open.
     */
    @Nonnull
    public static File unpack(InputStream zip, String entry, String destDir) throws IOException {
        ZipInputStream zis = new ZipInputStream(zip);
        ZipEntry zipEntry;
        while ((zipEntry = zis.getNextEntry()) != null) {
            if (zipEntry.getName().equals(entry)) {
                return write(zis, new File(destDir, entry));
            }
        }
        throw new FileNotFoundException(entry + " is not in the archive");
    }

    /**
     * Extracts every entry under destDir, keeping the archive's directory structure and
     * replacing existing files.
     */
    public static void unpackAll(String zip, String destDir) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            String destPath = new File(destDir).getCanonicalPath();
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                File target = new File(destDir, zipEntry.getName());
                String targetPath = target.getCanonicalPath();
                if (!targetPath.equals(destPath) && !targetPath.startsWith(destPath + File.separator)) {
                    throw new IOException("Entry " + zipEntry.getName() + " is outside " + destDir);
                }
                if (zipEntry.isDirectory()) {
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new IOException("Cannot create directory " + target);
                    }
                } else {
                    try (InputStream is = zipFile.getInputStream(zipEntry)) {
                        write(is, target);
                    }
                }
            }
        }
    }

    /**
     * Through Zip4JTools.unzip: the password is used only if the archive is encrypted, so it may
     * be null for a plain one.
     */
    public static void unpackAll(String zip, String destDir, @Nullable String password) throws Exception {
        Zip4JTools.unzip(zip, destDir, password);
    }

    /**
     * Extracts one entry of a (possibly) encrypted archive through Zip4JTools and returns
     * destDir/entry.
     */
    @Nonnull
    public static File unpackEncrypted(String zip, String entry, String destDir, String password) throws Exception {
        return Zip4JTools.unzipEncryptedFile(zip, entry, destDir, password);
    }

    @Nonnull
    private static File write(InputStream is, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create directory " + parent);
        }
        try (OutputStream out = new FileOutputStream(target)) {
            IOUtils.copyLarge(is, out);
        }
        return target;
    }
}
