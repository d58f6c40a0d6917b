/*
 * Serves the display frames of bone pictures from an AsyncLruCache keyed by picture id and frame
 * index, and loads misses from the bone picture repository. Frame index 0 stands for the front
 * picture, which comes from frontPictureOf. Any other index loads a PictureFrame, blocking until
 * it arrives, and copies its bitmap and paddings into a new DisplayFrame. createStub supplies
 * DisplayFrame.stub() for a key. Evicting a picture scans a snapshot of the cached keys and
 * removes every key with that picture id.
 */
package ru.prinoto.stickman.editor2.skeleton.cache;

import com.google.common.collect.FluentIterable;
import com.lansatro.commons.utils.AsyncLruCache;

import java.util.Set;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.fingerpaint.model.BonePicture;
import ru.prinoto.stickman.editor2.fingerpaint.model.PictureFrame;
import ru.prinoto.stickman.editor2.skeleton.DisplayFrame;
import ru.prinoto.stickman.editor2.skeleton.IBonePictureCache;
import ru.prinoto.stickman.editor2.skeleton.IBonePictureRepository;

public class SkeletonCacheImpl implements IBonePictureCache {

    private IBonePictureRepository mBonesRepo;

    private AsyncLruCache<FrameKey, DisplayFrame> mAsyncCache;

    public SkeletonCacheImpl(@Nonnull IBonePictureRepository repo) {
        mBonesRepo = repo;
        mAsyncCache = new AsyncLruCache<FrameKey, DisplayFrame>(() -> new BonepicCachedEvent(), Integer.MAX_VALUE) {
            @Override
            public DisplayFrame createStub(FrameKey key) {
                return DisplayFrame.stub();
            }

            @Override
            public DisplayFrame createValue(FrameKey key) {
                // Index 0 is routed to the front picture, so getFrontFrame(id) and getFrame(id, 0)
                // share one cache entry.
                return key.frameIdx == 0 ? retrieve(key.bonePicId) : retrieve(key.bonePicId, key.frameIdx);
            }
        };
    }

    private DisplayFrame retrieve(long bonePicId) {
        return mBonesRepo.frontPictureOf(bonePicId);
    }

    private DisplayFrame retrieve(long bonePicId, int frameIdx) {
        // blockingGet holds the calling thread until the repository's frame is loaded, and an
        // error from the load is thrown here.
        PictureFrame frame = mBonesRepo.loadFrameOf(bonePicId, frameIdx).blockingGet();
        DisplayFrame displayFrame = new DisplayFrame();
        displayFrame.bitmap = frame.mBitmap;
        displayFrame.xpad = frame.mXPad;
        displayFrame.ypad = frame.mYPad;
        return displayFrame;
    }

    @Override
    public BonePicture get(long bonePicId) {
        return null;
    }

    @Override
    public DisplayFrame getFrame(long bonePicId, int frameIdx) {
        return mAsyncCache.get(new FrameKey(bonePicId, frameIdx));
    }

    @Override
    public DisplayFrame getFrontFrame(long bonePicId) {
        // Builds the same key as getFrame(bonePicId, 0), so both calls hit one entry.
        return mAsyncCache.get(new FrameKey(bonePicId, 0));
    }

    @Override
    public void evict(long bonePicId) {
        // Matching keys are first collected into a separate set from a snapshot, so evicting them
        // does not change the collection being filtered.
        Set<FrameKey> keys = FluentIterable.from(mAsyncCache.snapshot().keySet())
                .filter(frameKey -> frameKey.bonePicId == bonePicId)
                .toSet();

        // frontFrame is included in frames as well
        for (FrameKey key : keys) {
            mAsyncCache.evict(key);
        }
    }

    @Override
    public void evictAll() {
        mAsyncCache.evictAll();
    }


}
