/*
 * Keeps a scene's frame chunks in step with frame insertion, deletion and splitting, and after
 * most changes posts a list of the chunks sorted by start index to LiveData. mChunks stays in
 * insertion order, and sorted() resolves the order anew on every call. New chunk ids are one more
 * than the largest id in use. Frame-based lookups rely on Guava's Iterables.find, which throws
 * when no chunk matches, so callers must keep every frame inside some chunk.
 */
package ru.prinoto.stickman.units.chunks;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeRangeSet;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;

/**
 * Splits the frames of a scene into chunks, each given by the ids of its first and last frame
 */
public class ChunksStructure {

    private static final String TAG = "chunks";

    /**
     * Temporary id for split halves until replace assigns real ids.
     */
    private static int ILLEGAL_CHUNK_ID = -676;
    public static class ChunksIntegrityException extends RuntimeException {};

    /**
     * Limit that onFramesAdded checks before extending the last chunk.
     */
    public static int DEFAULT_CHUNK_SIZE = 36;

    public static interface IDefaultChunkSizeProvider {
        int size();
    }

    @Expose
    @SerializedName("chunks")
    public List<Chunk> mChunks = new LinkedList<>();

    protected Scene mHostScene;

    public IDefaultChunkSizeProvider mGetDefaultChunkSize = () -> DEFAULT_CHUNK_SIZE;

    private MutableLiveData<List<Chunk>> mChunksLiveData = new MutableLiveData<>();

    ChunksStructure(@Nonnull Scene hostScene) {
        // postValue delivers on the main thread later; if it is posted several times before then,
        // only the latest value arrives.
        mChunksLiveData.postValue(mChunks);
        mHostScene = hostScene;
    }

    ChunksStructure(@Nonnull Scene hostScene, @Nonnull IDefaultChunkSizeProvider p) {
        mChunksLiveData.postValue(mChunks);
        mHostScene = hostScene;
        mGetDefaultChunkSize = p;
    }

    private static <T> T firstOf(List<T> list) {
        return list.iterator().next();
    }

    private static <T> T lastOf(List<T> list) {
        return Iterables.getLast(list);
    }

    /**
     * Posts the sorted chunks to the live data
     */
    private void updateLiveData() {
        mChunksLiveData.postValue(sorted());
    }

    public void addChunks(Chunk... chunks) {
        for (Chunk chunk : chunks) {
            // Binds each chunk to this scene, which chunks created by Gson need.
            chunk.mHostScene = mHostScene;
            mChunks.add(chunk);
        }
        updateLiveData();
    }

    public void copyFrom(ChunksStructure other) {
        mChunks.clear();
        for (Chunk i : other.mChunks) {
            mChunks.add(i.copy(mHostScene));
        }
        updateLiveData();
    }

    public ChunksStructure copy() {
        ChunksStructure s = new ChunksStructure(mHostScene, mGetDefaultChunkSize);
        for (Chunk i : mChunks) {
            s.mChunks.add(i.copy(mHostScene));
        }
        return s;
    }

    public LiveData<List<Chunk>> liveData() {
        return mChunksLiveData;
    }

    public int defaultChunkSize() {
        return mGetDefaultChunkSize.size();
    }

    public int generateChunkId() {
        // Example: ids 0, 3 and 1 give 4; an empty list gives 0.
        return mChunks.isEmpty() ? 0 : Ordering.natural()
                .max(FluentIterable.from(mChunks)
                        .transform(Chunk::getChunkId)) + 1;
    }

    public int size() {
        return mChunks.size();
    }

    /**
     * Expects the frames to be in the scene already, because indices are read from it, and the
     * list must not be empty.
     */
    public void onFramesAdded(@Nonnull List<Frame> frames) {

        if (mChunks.isEmpty()) {
            addChunkFrom(frames);
        }

        Frame first = frames.iterator().next();
        int firstIndex = mHostScene.getIndexOf(first);
        Frame last = Iterables.getLast(frames);
        mHostScene.getIndexOf(last);

        // Frames inserted at index 0 stretch the first chunk back to the new first frame.
        if (firstIndex == 0) {
            Chunk f = firstOf(sorted());
            f.setFramesIds(first.getId(), f.getEndId());
        } else {
            Frame prev = mHostScene.getFrameByIndex(firstIndex - 1);
            Chunk prevChunk = findChunkWithFrameId(prev.getId());
            // Only an append right after a chunk's last frame changes bounds; frames inserted
            // inside a chunk already lie between its ids.
            if (prevChunk.getEndId() == prev.getId()) {
                // Example with the default of 36: the last chunk has 30 frames, so 10 new frames
                // (40) start a new chunk, while 6 (36) extend it.
                if (prevChunk == lastOf(sorted()) &&
                        prevChunk.size() + frames.size() > defaultChunkSize()) {
                    addChunkFrom(frames);
                } else {
                    prevChunk.setFramesIds(prevChunk.getStartId(), lastOf(frames).getId());
                }
            }
            Log.d(TAG, "Pasted into chunk " + prevChunk.toString());
        }

        updateLiveData();
    }

    private Chunk addChunkFrom(@Nonnull List<Frame> frames) {
        Chunk c = addChunk(firstOf(frames).getId(), lastOf(frames).getId());
        updateLiveData();
        return c;
    }

    public void onFrameAdded(@Nonnull Frame frame) {
        onFramesAdded(Collections.singletonList(frame));
    }

    public List<Chunk> sorted() {
        LinkedList<Chunk> sorted = new LinkedList<>(mChunks);
        // Orders by start index as it stands in the scene now.
        Collections.sort(sorted, (u1, u2) -> {
            int[] c1 = u1.indexBounds();
            int[] c2 = u2.indexBounds();
            return Integer.compare(c1[0], c2[0]);
        });
        return sorted;
    }

    public Chunk first() {
        return sorted().iterator().next();
    }

    public Chunk last() {
        return Iterables.getLast(sorted());
    }

    public Chunk nextOf(Chunk c) {
        // The comparison is by identity, so c must be an element of this structure.
        if (c == last()) {
            throw new IllegalArgumentException("Passed last chunk");
        } else {
            Iterator<Chunk> i = sorted().iterator();
            while (i.next() != c);
            return i.next();
        }
    }

    public Chunk prevOf(Chunk c) {
        if (c == first()) {
            throw new IllegalArgumentException("Passed first chunk");
        } else {
            Iterator<Chunk> i = Lists.reverse(sorted()).iterator();
            while (i.next() != c);
            return i.next();
        }
    }

    public Chunk getChunkById(int chunkId) {
        // Throws NoSuchElementException when no chunk has this id.
        return Iterables.find(mChunks, (c) -> c.getChunkId() == chunkId);
    }

    public Chunk findChunkWithFrameId(int frameId) {
        return Iterables.find(mChunks, (c) -> c.hasFrameId(frameId));
    }

    private Chunk addChunk(int startId, int endId) {
        Chunk newChunk = new Chunk(mHostScene, generateChunkId(), startId, endId);
        mChunks.add(newChunk);
        updateLiveData();
        return newChunk;
    }

    /**
     * Uses the given scene for the lookup and binding, not the host scene.
     */
    public Chunk addChunkByIndices(@Nonnull Scene s, int startI, int endI) {
        int startId = s.getFrameByIndex(startI).getId();
        int endId = s.getFrameByIndex(endI).getId();
        Chunk newChunk = new Chunk(s, generateChunkId(), startId, endId);
        mChunks.add(newChunk);
        updateLiveData();
        return newChunk;
    }

    /**
     * Replaces a single chunk with two provided. Ids of the new chunks are generated here
     */
    public int[] replace(int unluckyId, Chunk ch1, Chunk ch2) {
        // Throws IllegalStateException if no chunk had unluckyId. ch2's id is generated after ch1
        // is added, so it comes out as ch1's id plus one.
        Preconditions.checkState(Iterables.removeIf(mChunks, (ch) -> ch.getChunkId() == unluckyId));
        ch1.setChunkId(generateChunkId());
        mChunks.add(ch1);
        ch2.setChunkId(generateChunkId());
        mChunks.add(ch2);
        updateLiveData();
        return new int[]{ch1.mChunkId, ch2.mChunkId};
    }

    /**
     * Should be called before the frames with given ids are deleted from the scene
     */
    public void onFramesToBeDeleted(Collection<Integer> idsSet) {
        // Must run before the frames leave the scene, because frames() resolves ids through it.
        Iterator<Chunk> i = mChunks.iterator();
        while (i.hasNext()) {
            Chunk c  = i.next();
            ImmutableSet<Integer> chunkIds = FluentIterable.from(c.frames())
                    .transform(Frame::getId).toSet();
            // Passes each chunk only the deleted ids that fall inside it.
            Set<Integer> intersection = Sets.intersection(Sets.newHashSet(idsSet), chunkIds);
            boolean isEmpty = c.onFramesDeleted(intersection);
            if (isEmpty) {
                // Removes through the iterator so that iteration over mChunks can continue.
                i.remove();
            }
        }
        updateLiveData();
    }

    public void checkChunksIntegrity() {
        // Throws if any two chunks' index ranges share a frame: [0,3] and [4,7] pass, [0,3] and
        // [3,5] do not.
        RangeSet<Integer> set = TreeRangeSet.create();
        for (Chunk c : mChunks) {
            int[] bounds = c.indexBounds();
            Range<Integer> range = Range.closed(bounds[0], bounds[1]);
            if (set.intersects(range)) {
                throw new ChunksIntegrityException();
            } else {
                set.add(range);
            }
        }
        Log.e("chunks", this.toString());
    }

    public String serialize() {
        // A JSON array of chunks that holds only their exposed fields.
        return ChunkStructureFabric.gson().toJson(new ArrayList(mChunks).toArray());
    }

    public boolean canSplitAt(int frameIndex) {
        int frameId = mHostScene.getFrameByIndex(frameIndex).getId();
        Chunk c = findChunkWithFrameId(frameId);
        // Splitting is refused at the chunk's first or last frame.
        return !(frameId == c.getStartId() || frameId == c.getEndId());
    }

    /**
     * Replaces chunk at current index with two new
     *
     * @return ids of new chunks or null if split was incorrect
     */
    public int[] splitAtCurrentIndex() {
        final int currentIndex = mHostScene.getCurrentIndex();
        final int frameId = mHostScene.getFrameByIndex(currentIndex).getId();
        final Chunk theChunk = findChunkWithFrameId(frameId);
        if (!canSplitAt(currentIndex)) {
            return null;
        }

        int[] chunkFrameIds = theChunk.frameIdsBounds();
        // The first half ends at the current frame, and the second begins at the next frame and
        // keeps the old end.
        final Chunk newChunk1 = new Chunk(mHostScene, ILLEGAL_CHUNK_ID, chunkFrameIds[0], frameId);
        int nextFrameId = mHostScene.getFrameByIndex(currentIndex + 1).getId();
        final Chunk newChunk2 = new Chunk(mHostScene, ILLEGAL_CHUNK_ID, nextFrameId, chunkFrameIds[1]);
        return replace(theChunk.getChunkId(), newChunk1, newChunk2);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Lists chunks in sorted order, one per line.
        for (Chunk c : sorted()) {
            sb.append("\n");
            sb.append(c);
        }

        return sb.toString();
    }
}
