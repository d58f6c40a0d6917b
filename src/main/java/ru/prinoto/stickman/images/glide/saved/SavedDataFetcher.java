/*
 * Loads thumbnails of saved scenes for Glide, with the model split on colons. If the part before
 * the first colon is "autosaved", the second part names a zip in the app's private "autosaved"
 * directory, and its thumb.png is read. Otherwise the second part is a save name, which
 * StickmanApp.getSaveArchiveName maps to an archive, and its thumb_big.png is read. An IOException
 * yields a blank 256x256 bitmap.
 */
package ru.prinoto.stickman.images.glide.saved;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.IOException;

import ru.prinoto.stickman.StickmanApp;

/**
 * Fetch a bitmap with a saved or autosaved scene thumb
 */
public class SavedDataFetcher implements DataFetcher<Bitmap> {

    private final String model;

    SavedDataFetcher(String model) {
        this.model = model;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super Bitmap> callback) {
        try {
            Bitmap thumb;
            // "autosaved:a.zip" gives "autosaved". "saved:mine" gives "saved" and takes the else
            // branch.
            String tail = model.split(":")[0];
            if ("autosaved".equals(tail)) {
                thumb = ZipUtils.getBitmap(
                        new File(StickmanApp.sInstance.getDir("autosaved", 0), model.split(":")[1]).getAbsolutePath(),
                        "thumb.png");
            } else {
                String saveName = model.split(":")[1];
                thumb = ZipUtils.getBitmap(new File(StickmanApp.getSaveArchiveName(saveName)).getAbsolutePath(), "thumb_big.png");
            }
            callback.onDataReady(thumb);
        } catch (IOException e) {
            e.printStackTrace();
            Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
            callback.onDataReady(b);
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
