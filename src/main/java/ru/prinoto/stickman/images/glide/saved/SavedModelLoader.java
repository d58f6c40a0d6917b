/*
 * Claims Glide string models that start with "saved:" or "autosaved:" and passes them whole to
 * SavedDataFetcher. That fetcher tells the two apart by the text before the first colon. Both
 * prefixes are private, so callers must write these strings themselves.
 */
package ru.prinoto.stickman.images.glide.saved;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

import javax.annotation.Nullable;

/**
 * Load thumbs of saved and autosaved scenes
 */
public class SavedModelLoader implements ModelLoader<String, Bitmap> {

    private static final String DATA_URI_PREFIX = "saved:";
    private static final String DATA_URI_PREFIX_AUTO = "autosaved:";


    @Nullable
    @Override
    public LoadData<Bitmap> buildLoadData(String model, int width, int height, Options options) {
        return new LoadData<>(new ObjectKey(model), new SavedDataFetcher(model));
    }

    @Override
    public boolean handles(String model) {
        return model.startsWith(DATA_URI_PREFIX) || model.startsWith(DATA_URI_PREFIX_AUTO);
    }
}
