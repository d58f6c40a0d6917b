package ru.prinoto.stickman.editor2.data.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

import javax.annotation.Nullable;

/**
 * Glide model loader for string models that begin with "bonestate:". handles() claims those
 * strings, and buildLoadData keys the result by the whole model string and passes the string to a
 * StateThumbDataFetcher, which produces the Bitmap.
 */
public class StateThumbModelLoader implements ModelLoader<String, Bitmap> {

    public static final String DATA_URI_PREFIX = "bonestate:";

    @Nullable
    @Override
    public LoadData<Bitmap> buildLoadData(String model, int width, int height, Options options) {
        // The requested width, height and options do not enter the key, so one model string maps
        // to one cache key at any size.
        return new LoadData<Bitmap>(new ObjectKey(model), new StateThumbDataFetcher(model));
    }

    @Override
    public boolean handles(String model) {
        return model.startsWith(DATA_URI_PREFIX);
    }
}
