/*
 * Key for cached bone picture frames: equal picture ids and frame indexes give equal keys and
 * equal hashes, as hash maps need.
 */
package ru.prinoto.stickman.editor2.skeleton.cache;

/**
 * Cache key: bone picture id and frame index.
 */
public class FrameKey {

    public final long bonePicId;
    public final int frameIdx;

    public FrameKey(long bonePicId, int frameIdx) {
        this.bonePicId = bonePicId;
        this.frameIdx = frameIdx;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FrameKey)) {
            return false;
        }
        FrameKey other = (FrameKey) o;
        return bonePicId == other.bonePicId && frameIdx == other.frameIdx;
    }

    @Override
    public int hashCode() {
        // E.g. (5, 0) and (5, 1) hash to 155 and 156, because Long.hashCode(5) is 5.
        return 31 * Long.hashCode(bonePicId) + frameIdx;
    }
}
