/*
 * Glide data fetcher that turns a model string into a bone picture thumbnail. loadData strips the
 * loader's prefix, parses the rest as an int id and asks a repository for the thumb. The
 * repository is created on first use by repo() and then shared by this fetcher and its subclasses.
 * Any failure, including a malformed id, is passed to Glide through onLoadFailed.
 */
package ru.prinoto.stickman.editor2.data.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.lansatro.commons.utils.StaticContextHolder;

import ru.prinoto.stickman.editor2.data.BonePictureRepositoryImpl;
import ru.prinoto.stickman.editor2.skeleton.IBonePictureRepository;

/**
 * Loads the thumb of a bone picture for a model "bonethumb:&lt;bone picture id&gt;".
 */
public class BoneThumbDataFetcher implements DataFetcher<Bitmap> {

    private static IBonePictureRepository sRepo;

    final String model;

    BoneThumbDataFetcher(String model) {
        this.model = model;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super Bitmap> callback) {
        try {
            // With the prefix from the class comment, "bonethumb:12" gives id 12; replace removes
            // the prefix wherever it occurs, not only at the start.
            int boneId = Integer.parseInt(model.replace(BoneThumbModelLoader.DATA_URI_PREFIX, ""));
            IBonePictureRepository repo = repo();
            callback.onDataReady(repo.loadThumb(boneId));
        } catch (Exception e) {
            callback.onLoadFailed(e);
        }
    }

    /**
     * Synchronized so that parallel loads create only one repository, which is built from
     * StaticContextHolder.mCtx.
     */
    static synchronized IBonePictureRepository repo() {
        if (sRepo == null) {
            sRepo = new BonePictureRepositoryImpl(StaticContextHolder.mCtx);
        }
        return sRepo;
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
