package ru.prinoto.stickman.editor2.data.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.lansatro.commons.utils.StaticContextHolder;

import ru.prinoto.stickman.editor2.data.BonePictureRepositoryImpl;
import ru.prinoto.stickman.editor2.skeleton.IBonePictureRepository;

/**
 * Loads the thumb of one state of a bone picture for a model
 * "bonestate:&lt;bone picture id&gt;+&lt;state&gt;".
 */
public class StateThumbDataFetcher implements DataFetcher<Bitmap> {

    private static IBonePictureRepository sRepo;

    private final String model;

    StateThumbDataFetcher(String model) {
        this.model = model;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super Bitmap> callback) {
        try {
            String[] parts = model.replace(StateThumbModelLoader.DATA_URI_PREFIX, "").split("\\+");
            int boneId = Integer.parseInt(parts[0]);
            int state = Integer.parseInt(parts[1]);
            IBonePictureRepository repo = repo();
            callback.onDataReady(repo.loadThumb(boneId, state));
        } catch (Exception e) {
            callback.onLoadFailed(e);
        }
    }

    private static synchronized IBonePictureRepository repo() {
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
