/*
 * IBitmapsCache over android.util.LruCache. Its create override loads a missing id from the
 * repository on the caller's thread and stores the result. get and getSync are identical and may
 * block.
 */
package ru.prinoto.stickman.editor2.fingerpaint.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.data.assets.SvgBitmapsRepository;

public class SyncBitmapsCache implements IBitmapsCache {

    private android.util.LruCache<String, Bitmap> mCache;

    private SvgBitmapsRepository mRepo;

    /**
     * Lru cache, we load bitmaps synchronously
     */
    public SyncBitmapsCache(@Nonnull SvgBitmapsRepository repo, int maxSize) {
        mRepo = repo;
        // sizeOf is not overridden, so each entry counts as 1 and maxSize is a number of bitmaps.
        // If the repository returns null, nothing is stored and get returns null.
        mCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected Bitmap create(String key) {
                return mRepo.loadEmbeddedBitmap(key);
            }
        };
    }

    @Override
    public Bitmap get(String key) {
        return mCache.get(key);
    }

    @Override
    public Bitmap getSync(String key) {
        return mCache.get(key);
    }

    @Override
    public int[] getBounds(String id) {
        return mRepo.loadEmbeddedBitmapBounds(id);
    }

    @Override
    public void evictAll() {
        mCache.evictAll();
    }

    /**
     * Throws IllegalStateException, so callers must use evictAll instead.
     */
    @Override
    public void evict(String id) {
        throw new IllegalStateException("not impl");
    }


}
