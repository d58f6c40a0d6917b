/*
 * Pass-through IBitmapsCache: get and getSync both load from the SVG bitmap repository on every
 * call and keep nothing. Repeated lookups of one id therefore reload it, and both evict methods
 * have nothing to do.
 */
package ru.prinoto.stickman.editor2.fingerpaint.cache;

import android.graphics.Bitmap;

import ru.prinoto.stickman.editor2.data.assets.SvgBitmapsRepository;

public class NoCache implements IBitmapsCache {

    private SvgBitmapsRepository mRepo;

    public NoCache(SvgBitmapsRepository repo) {
        mRepo = repo;
    }

    @Override
    public Bitmap get(String id) {
        return getSync(id);
    }

    @Override
    public Bitmap getSync(String id) {
        return mRepo.loadEmbeddedBitmap(id);
    }

    @Override
    public int[] getBounds(String id) {
        return mRepo.loadEmbeddedBitmapBounds(id);
    }

    @Override
    public void evict(String id) {
    }

    @Override
    public void evictAll() {
    }
}
