/*
 * Glide calls this to get the loader for "saved:" and "autosaved:" models. build returns a new
 * SavedModelLoader on every call, and teardown has nothing to release.
 */
package ru.prinoto.stickman.images.glide.saved;

import android.graphics.Bitmap;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class SavedModelLoaderFactory implements ModelLoaderFactory<String, Bitmap> {
    @Override
    public ModelLoader<String, Bitmap> build(MultiModelLoaderFactory multiFactory) {
        return new SavedModelLoader();
    }

    @Override
    public void teardown() {
    }
}
