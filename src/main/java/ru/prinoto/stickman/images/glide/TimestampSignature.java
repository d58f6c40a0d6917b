/*
 * Glide cache key that is told apart only by a long version value. An image signed with a new
 * timestamp gets a different key from the entries cached under the old one.
 */
package ru.prinoto.stickman.images.glide;

import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class TimestampSignature implements Key {

    private long currentVersion;

    public TimestampSignature(long ts) {
        this.currentVersion = ts;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof TimestampSignature) {
            TimestampSignature that = (TimestampSignature) other;
            return this.currentVersion == that.currentVersion;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The cast keeps only the low 32 bits, so timestamps that differ only in their upper bits
        // share a hash. equals still tells them apart.
        int hash = (int) currentVersion;
        return hash;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The buffer is 64 bytes and the long fills only its first 8. All 64 bytes, trailing zeros
        // included, go into the digest.
        messageDigest.update(ByteBuffer.allocate(64).putLong(currentVersion).array());
    }
}
