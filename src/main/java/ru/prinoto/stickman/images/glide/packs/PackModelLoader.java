/*
 * Claims Glide string models that start with "pack:" and hands each to a PackDataFetcher. The full
 * model string is the cache key, so each pack's thumbnail has its own entry.
 */
package ru.prinoto.stickman.images.glide.packs;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

import javax.annotation.Nullable;

/**
 * Load pack thumbs
 */
public class PackModelLoader implements ModelLoader<String, Bitmap> {

    public static final String DATA_URI_PREFIX = "pack:";

    @Nullable
    @Override
    public LoadData<Bitmap> buildLoadData(String model, int width, int height, Options options) {
        return new LoadData<>(new ObjectKey(model), new PackDataFetcher(model));
    }

    @Override
    public boolean handles(String model) {
        return model.startsWith(DATA_URI_PREFIX);
    }
}
