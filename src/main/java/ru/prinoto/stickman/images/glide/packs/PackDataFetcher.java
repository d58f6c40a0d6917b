/*
 * Loads pack thumbnails for Glide from "pack:" models. After the prefix is removed, a tail that
 * contains a dot is decoded from the path ExternalPack gives for its THUMB asset. Any other tail
 * names a bundled scene whose scenes/<tail>/thumb_hdpi.png asset is decoded. On any exception a
 * blank 256x256 RGB_565 bitmap goes to onDataReady instead of a failure.
 */
package ru.prinoto.stickman.images.glide.packs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.lansatro.commons.utils.IOUtils;

import java.io.InputStream;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;

/**
 * Fetch a bitmap with pack thumb
 */
public class PackDataFetcher implements DataFetcher<Bitmap> {

    private final String model;

    PackDataFetcher(String model) {
        this.model = model;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super Bitmap> callback) {
        Bitmap bmp = null;
        try {
            String tail = model.replace(PackModelLoader.DATA_URI_PREFIX, "");
            // For example, "pack:my.pack" takes the file branch, while "pack:forest" opens
            // scenes/forest/thumb_hdpi.png.
            if (tail.contains(".")) {
                bmp = BitmapFactory.decodeFile(ExternalPack.getPath(tail, ExternalPack.ASSET.THUMB));
            } else {
                InputStream thumbIS = StickmanApp.sInstance.getAssets().open("scenes/" + tail + "/thumb_hdpi.png");
                bmp = BitmapFactory.decodeStream(thumbIS);
                // The stream is closed only after decodeStream has read it.
                IOUtils.closeQuietly(thumbIS);
            }
            callback.onDataReady(bmp);
        } catch (Exception e) {
            e.printStackTrace();
            bmp = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
            callback.onDataReady(bmp);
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
