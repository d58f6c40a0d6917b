/*
 * Represents a contiguous run of a scene's frames, stored as the ids of its first and last frame
 * and turned into indices through the host scene on each query. Because ids are stored rather than
 * indices, inserting or moving frames elsewhere does not require updating the chunk. Gson
 * serializes only the exposed id, start and end. Equality and hashing depend on the chunk id
 * alone, while deepEqual compares bounds and size.
 */
package ru.prinoto.stickman.units.chunks;

import com.google.common.base.Objects;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;

public class Chunk {

    /**
     * Reference to host scene
     */
    protected Scene mHostScene;

    @Expose
    @SerializedName("id")
    public int mChunkId;

    @Expose
    @SerializedName("start")
    private int mStartFrameId;

    @Expose
    @SerializedName("end")
    private int mEndFrameId;

    public Chunk(Scene hostScene, int chunkId, int fromFrameId, int toFrameId) {
        mHostScene = hostScene;
        mChunkId = chunkId;
        mStartFrameId = fromFrameId;
        mEndFrameId = toFrameId;
    }

    private int frameIdToIndex(int frameId) {
        return mHostScene.getIndexOf(mHostScene.getFrameById(frameId));
    }

    private int[] idsToIndices(int startFrameId, int endFrameId) {
        Frame start = mHostScene.getFrameById(startFrameId);
        Frame end = mHostScene.getFrameById(endFrameId);
        return new int[] {mHostScene.getIndexOf(start), mHostScene.getIndexOf(end)};
    }

    /**
     * Bounds of the chunk as frame indices in the host scene
     */
    public int[] indexBounds() {
        // Example: start id 7 at index 3 and end id 9 at index 5 give {3, 5}.
        return idsToIndices(mStartFrameId,  mEndFrameId);
    }

    public int[] frameIdsBounds() {
        return new int[] {mStartFrameId, mEndFrameId};
    }

    public int getStartId() {
        return mStartFrameId;
    }

    public int getEndId() {
        return mEndFrameId;
    }

    public int getChunkId() {
        return mChunkId;
    }

    protected void setChunkId(int chunkId) {
        mChunkId = chunkId;
    }

    /**
     * Both ends are inclusive, and the bounds are looked up again on every call.
     */
    public boolean isIndexInside(int frameIndex) {
        int[] bounds = idsToIndices(mStartFrameId, mEndFrameId);
        return frameIndex >= bounds[0] && frameIndex <= bounds[1];
    }

    /**
     * Computes the same result as hasFrameId.
     */
    public boolean isIdInside(int frameId) {
        Frame f = mHostScene.getFrameById(frameId);
        return isIndexInside(mHostScene.getIndexOf(f));
    }

    public boolean hasFrameId(int frameId) {
        return isIndexInside(frameIdToIndex(frameId));
    }

    public void setFramesIds(int start, int end) {
        mStartFrameId = start;
        mEndFrameId = end;
    }

    /**
     * Returns true if chunk is now empty
     */
    public boolean onFramesDeleted(Set<Integer> idsDeleted) {
        // Takes the chunk's frame ids in scene order, drops the deleted ones, and makes the first
        // and last survivors the new bounds. Example: ids 4,5,6,7 with 4 and 7 deleted give bounds
        // 5..6.
        List<Integer> ids = new LinkedList<>(FluentIterable.from(frames())
                .transform(Frame::getId).toList());
        Iterables.removeAll(ids, idsDeleted);

        if (ids.size() == 0) {
            return true;
        }

        mStartFrameId = FluentIterable.from(ids).first().get();
        mEndFrameId = FluentIterable.from(ids).last().get();
        return false;
    }

    public int size() {
        int[] bounds = indexBounds();
        // Inclusive count: indices 3..5 give 3.
        return bounds[1] - bounds[0] + 1;
    }

    @Override
    public String toString() {
        int[] bounds = indexBounds();
        return String.format(Locale.getDefault(), "indices:  %d-%d (%d-%d), length=%d, ",
                bounds[0], bounds[1],
                mStartFrameId, mEndFrameId, size());
    }

    public List<Frame> frames() {
        int[] bounds = idsToIndices(mStartFrameId, mEndFrameId);
        // A view over the scene's frame list, as List.subList defines it, so it reflects that list
        // only until the list is structurally changed.
        return mHostScene.getFrames().subList(bounds[0], bounds[1] + 1);
    }

    /**
     * Keeps the chunk id and frame ids but binds the copy to the given scene.
     */
    public Chunk copy(Scene newScene) {
        return new Chunk(newScene, getChunkId(), getStartId(), getEndId());
    }

    public boolean deepEqual(@Nonnull Chunk other) {
        if (this == other) return true;
        // Size is resolved in each chunk's own scene.
        return other.getStartId() == getStartId()
                && other.getEndId() == getEndId()
                && other.size() == size();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Chunk chunk = (Chunk) o;

        // Only the chunk id counts: chunks with the same id and different bounds are equal.
        return mChunkId == chunk.mChunkId;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mChunkId);
    }
}
