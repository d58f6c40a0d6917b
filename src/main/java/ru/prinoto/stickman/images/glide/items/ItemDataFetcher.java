/*
 * Supplies item thumbnails to Glide from two model forms. An "item:" model carries a full item
 * name, which is resolved through the Manifest singleton and its items repository. An "fitem:"
 * model carries the path of a zip archive whose thumb.png entry is decoded. An IOException on the
 * file path is reported through onLoadFailed, while a repository IOException is replaced by
 * BitmapUtils.pixel.
 */
package ru.prinoto.stickman.images.glide.items;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.IOException;

import ru.prinoto.stickman.units.manifest.Item;
import ru.prinoto.stickman.units.manifest.Manifest;

/**
 * Fetch a bitmap with item thumb, either by full name or given file path
 */
public class ItemDataFetcher implements DataFetcher<Bitmap> {

    private final String model;
    private static final int DEFAULT_THUMB_SIZE = 90;

    private static final Bitmap sDefThumb = Bitmap.createBitmap(DEFAULT_THUMB_SIZE, DEFAULT_THUMB_SIZE, Bitmap.Config.RGB_565);

    static {
        sDefThumb.eraseColor(Color.RED);
    }

    ItemDataFetcher(String model) {
        this.model = model;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super Bitmap> callback) {
        // Stays null when the model has neither prefix, and that null is then passed to
        // onDataReady.
        Bitmap thumb = null;
        try {
            // "fitem:" does not start with "item:", so testing the name prefix first never
            // captures file models.
            if (model.startsWith(ItemModelLoader.DATA_URI_PREFIX_BY_NAME)) {
                thumb = byFullname(model.replace(ItemModelLoader.DATA_URI_PREFIX_BY_NAME, ""));
            } else if (model.startsWith(ItemModelLoader.DATA_URI_PREFIX_BY_FILE)) {
                thumb = fromFile(model.replace(ItemModelLoader.DATA_URI_PREFIX_BY_FILE, ""));
            }
            callback.onDataReady(thumb);
        } catch (IOException e) {
            e.printStackTrace();
            callback.onLoadFailed(e);
        }
    }

    private Bitmap byFullname(String fullname) throws IOException {
        Item item = Manifest.getInstance().findItemByFullName(fullname);
        if (item == null) {
            // An unknown name raises an unchecked IllegalStateException, which passes through the
            // IOException catch in loadData.
            throw new IllegalStateException();
        }
        return getThumb(item);
    }

    /**
     * Callers get BitmapUtils.pixel instead of an exception when the repository throws
     * IOException.
     */
    public static Bitmap getThumb(Item item) {
        try {
            return Manifest.getInstance().itemsRepository().getThumb(item);
        } catch (IOException e) {
            e.printStackTrace();
            return BitmapUtils.pixel;
        }
    }

    private static Bitmap fromFile(String path) throws IOException {
        // The IOException from reading the archive reaches loadData and becomes onLoadFailed.
        return ZipUtils.getBitmap(path, "thumb.png");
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
