/*
 * Bitmap cache backed by an asynchronous LRU helper. get asks the helper, which loads missing ids
 * through getSync from the SVG bitmap repository and uses BitmapUtils.pixel as its stub. getSync
 * and getBounds go straight to the repository and store nothing.
 */
package ru.prinoto.stickman.editor2.fingerpaint.cache;

import android.graphics.Bitmap;

import com.lansatro.commons.utils.AsyncLruCache;
import com.lansatro.commons.utils.BitmapUtils;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.data.assets.SvgBitmapsRepository;

public class AsyncBitmapsCache implements IBitmapsCache {

    private AsyncLruCache<String, Bitmap> mAsyncCache;
    private static final int CAPACITY = 10;

    private SvgBitmapsRepository mRepo;

    public AsyncBitmapsCache(@Nonnull SvgBitmapsRepository repo) {
        mRepo = repo;

        // BitmapLoadedEvent::new is handed to the helper as a factory, together with the capacity
        // of 10.
        mAsyncCache = new AsyncLruCache<String, Bitmap>(BitmapLoadedEvent::new, CAPACITY) {

            @Override
            public Bitmap createValue(String key) {
                return AsyncBitmapsCache.this.getSync(key);
            }

            @Override
            public Bitmap createStub(String key) {
                return BitmapUtils.pixel;
            }
        };
    }

    @Override
    public Bitmap get(String id) {
        return mAsyncCache.get(id);
    }

    @Override
    public Bitmap getSync(String id) {
        return mRepo.loadEmbeddedBitmap(id);
    }

    @Override
    public int[] getBounds(String id) {
        return mRepo.loadEmbeddedBitmapBounds(id);
    }

    /**
     * No-op: single entries are never removed; only evictAll clears the helper.
     */
    @Override
    public void evict(String id) {
    }

    @Override
    public void evictAll() {
        mAsyncCache.evictAll();
    }
}
