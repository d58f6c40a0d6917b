/*
 * Routes Glide string models that begin with "item:" or "fitem:" to an ItemDataFetcher, which then
 * picks name lookup or file reading by the same prefixes. The prefix is part of the cache key, so
 * one item requested both ways is cached twice.
 */
package ru.prinoto.stickman.images.glide.items;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

import javax.annotation.Nullable;

/**
 * Load item thumbs, either by full name or given file path
 */
public class ItemModelLoader implements ModelLoader<String, Bitmap> {

    public static final String DATA_URI_PREFIX_BY_NAME = "item:";
    public static final String DATA_URI_PREFIX_BY_FILE = "fitem:";

    @Nullable
    @Override
    public LoadData<Bitmap> buildLoadData(String model, int width, int height, Options options) {
        return new LoadData<>(new ObjectKey(model), new ItemDataFetcher(model));
    }

    @Override
    public boolean handles(String model) {
        return model.startsWith(DATA_URI_PREFIX_BY_NAME) ||
                model.startsWith(DATA_URI_PREFIX_BY_FILE);
    }
}
