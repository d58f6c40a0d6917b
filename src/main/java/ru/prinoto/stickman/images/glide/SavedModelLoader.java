/*
 * Claims String models that begin with "saved:" and builds, for each one, a load that reads
 * archive bytes through ArchiveDataFetcher.
 */
package ru.prinoto.stickman.images.glide;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

import java.nio.ByteBuffer;

public class SavedModelLoader implements ModelLoader<String, ByteBuffer> {
    private static final String DATA_URI_PREFIX = "saved:";

    @Nullable
    @Override
    public LoadData<ByteBuffer> buildLoadData(@NonNull String model, int width, int height, @NonNull Options options) {
        // The full model string is the cache key, so width, height and options do not change it.
        // Each distinct saved id gets its own cache entry.
        return new LoadData<>(new ObjectKey(model), new ArchiveDataFetcher(model));
    }

    @Override
    public boolean handles(@NonNull String model) {
        return model.startsWith(DATA_URI_PREFIX);
    }
}
