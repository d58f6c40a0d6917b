/*
 * Claims Glide string models that start with "bg:" and pairs each with a BgDataFetcher. The whole
 * model string is the cache key.
 */
package ru.prinoto.stickman.images.glide.bgs;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

import javax.annotation.Nullable;

public class BgModelLoader implements ModelLoader<String, Bitmap> {

    public static final String DATA_URI_PREFIX = "bg:";

    @Nullable
    @Override
    public LoadData<Bitmap> buildLoadData(String model, int width, int height, Options options) {
        return new LoadData<>(new ObjectKey(model), new BgDataFetcher(model));
    }

    @Override
    public boolean handles(String model) {
        return model.startsWith(DATA_URI_PREFIX);
    }
}
