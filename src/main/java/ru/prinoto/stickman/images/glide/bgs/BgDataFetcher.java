/*
 * Produces background thumbnails for Glide. loadData strips the "bg:" prefix that BgModelLoader
 * matches and passes the rest to create. create asks BackgroundData for the thumb and returns a
 * shared transparent 90x90 bitmap if that throws. The bitmap is delivered synchronously through
 * the callback, and nothing is held between calls, so cleanup and cancel have no work.
 */
package ru.prinoto.stickman.images.glide.bgs;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

import ru.prinoto.stickman.units.BackgroundData;

/**
 * Fetch a bitmap with bg thumb
 */
public class BgDataFetcher implements DataFetcher<Bitmap> {

    private final String model;

    private static final int THUMB_SIZE = 90;

    /**
     * A single instance is returned as-is to every failed load, so drawing on it would change the
     * placeholder everywhere.
     */
    private static Bitmap sStubBitmap = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);
    static {
        sStubBitmap.eraseColor(Color.TRANSPARENT);
    }

    BgDataFetcher(String model) {
        this.model = model;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super Bitmap> callback) {
        // String.replace removes the prefix wherever it occurs, so "bg:abc" becomes "abc".
        callback.onDataReady(create(model.replace(BgModelLoader.DATA_URI_PREFIX, "")));
    }

    public static Bitmap create(String bgString) {
        try {
            return BackgroundData.getThumb(bgString, null);
        } catch (Exception e) {
            e.printStackTrace();
            return sStubBitmap;
        }
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void cancel() {
    }

    @Override
    public Class<Bitmap> getDataClass() {
        return Bitmap.class;
    }

    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }

}
