/*
 * Glide factory that returns a new SavedModelLoader on each build call, mapping String models to
 * ByteBuffer data. The multi-factory argument is not used.
 */
package ru.prinoto.stickman.images.glide;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.nio.ByteBuffer;

public class ArchiveModelLoaderFactory implements ModelLoaderFactory<String, ByteBuffer> {
    @Override
    public ModelLoader<String, ByteBuffer> build(MultiModelLoaderFactory multiFactory) {
        return new SavedModelLoader();
    }

    @Override
    public void teardown() {
        // Do nothing.
    }
}
