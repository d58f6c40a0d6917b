/*
 * Glide calls this to get the loader for "pack:" models. build returns a new PackModelLoader on
 * every call, and teardown has nothing to release.
 */
package ru.prinoto.stickman.images.glide.packs;

import android.graphics.Bitmap;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class PackModelLoaderFactory implements ModelLoaderFactory<String, Bitmap> {
    @Override
    public ModelLoader<String, Bitmap> build(MultiModelLoaderFactory multiFactory) {
        return new PackModelLoader();
    }

    @Override
    public void teardown() {
    }
}
