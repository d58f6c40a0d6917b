/*
 * Contract for bitmap lookup by string id, bounds lookup and eviction, implemented with and
 * without caching.
 */
package ru.prinoto.stickman.editor2.fingerpaint.cache;

import android.graphics.Bitmap;

public interface IBitmapsCache {
    Bitmap get(String id);

    Bitmap getSync(String id);

    int[] getBounds(String id);
    
    void evict(String id);
    
    void evictAll();
}
