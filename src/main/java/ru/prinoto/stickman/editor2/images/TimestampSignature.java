/*
 * Glide cache key that ties an image to a version number, either a file's last-modified time or a
 * given value, so a new number makes Glide load the image again instead of reusing the cached
 * copy.
 */
package ru.prinoto.stickman.editor2.images;

import com.bumptech.glide.load.Key;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class TimestampSignature implements Key {

    private long currentVersion;

    public TimestampSignature(File file) {
        this.currentVersion = file.lastModified();
    }

    public TimestampSignature(long value) {
        this.currentVersion = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TimestampSignature
            && ((TimestampSignature) o).currentVersion == this.currentVersion;
    }

    @Override
    public int hashCode() {
        return (int) currentVersion;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest md) {
        // Writes the long into the first 8 bytes of a 64-byte buffer and feeds the whole buffer to
        // the digest.
        md.update(ByteBuffer.allocate(64).putLong(currentVersion).array());
    }
}
