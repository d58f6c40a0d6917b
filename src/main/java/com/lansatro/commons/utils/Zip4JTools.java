/*
 * Wraps the zip4j library to test an archive for encryption, extract it whole or one entry at a
 * time, and build a deflate archive that is AES-256 encrypted when a password is given. Both
 * extraction methods use UTF-8 entry names and set the password only on encrypted archives. They
 * pass every name they will write through checkEntryName before extracting, so one bad name aborts
 * the call before anything is written.
 */
package com.lansatro.commons.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class Zip4JTools {
    public static boolean isEncrypted(String path) throws ZipException {
        ZipFile zFile = new ZipFile(path);
        return zFile.isEncrypted();
    }


    public static void unzip(String path, String destPath, String password) throws Exception {
        ZipFile zipFile = new ZipFile(path);
        zipFile.setFileNameCharset("UTF-8");
        if (zipFile.isEncrypted()) {
            zipFile.setPassword(password);
        }
        // The canonical form resolves ".." and symbolic links, so the prefix test in
        // checkEntryName compares real locations.
        File baseDir = new File(destPath).getCanonicalFile();
        for (Object header : zipFile.getFileHeaders()) {
            checkEntryName(baseDir, ((FileHeader) header).getFileName());
        }
        zipFile.extractAll(destPath);
    }

    /**
     * Throws unless the entry's canonical path is the base itself or lies beneath it. With base
     * "/data/out", "a/b.txt" becomes "/data/out/a/b.txt" and passes, while "../x" becomes
     * "/data/x" and throws. Appending the separator also rejects a sibling such as
     * "/data/outside". baseDir must already be canonical, as both callers make it, or valid names
     * fail the prefix test.
     */
    private static void checkEntryName(File baseDir, String name) throws Exception {
        String base = baseDir.getPath();
        String target = new File(baseDir, name).getCanonicalPath();
        if (!target.equals(base) && !target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new ZipException("zip entry is outside of the target dir: " + name);
        }
    }

    public static File unzipEncryptedFile(String path, String sourceFile, String destPath, String password) throws Exception {
        ZipFile zipFile = new ZipFile(path);
        zipFile.setFileNameCharset("UTF-8");

        if (zipFile.isEncrypted()) {
            zipFile.setPassword(password);
        }

        String comment = zipFile.getComment();
        Log.d("zip4j", "" + comment);

        checkEntryName(new File(destPath).getCanonicalFile(), sourceFile);
        zipFile.extractFile(sourceFile, destPath);

        // The returned File is built from the arguments, not from anything extraction reports.
        return new File(destPath, sourceFile);
    }


    public static void zip(String sourcePath, String destPath, String password, String comment) throws Exception {
        ZipParameters param = new ZipParameters();
        param.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        param.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        // Excluding the root folder puts a folder's contents at the top level of the archive.
        param.setIncludeRootFolder(false);
        if (!TextUtils.isEmpty(password)) {//开启加密模式
            param.setEncryptFiles(true);
            //加密方式
            param.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            //AES加密强度
            param.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            param.setPassword(password);
        }
        ZipFile zipFile = new ZipFile(destPath);
        File srcDir = new File(sourcePath);
        // A path that is neither an existing file nor a directory adds nothing.
        if (srcDir.isFile()) {
            zipFile.addFile(srcDir, param);
        } else if (srcDir.isDirectory()) {
            zipFile.addFolder(srcDir, param);
        }

        // The comment is written after the entries are added, and an empty or null comment leaves
        // the archive's comment unchanged.
        if (!TextUtils.isEmpty(comment)) {
            zipFile.setComment(comment);
        }
    }
}
