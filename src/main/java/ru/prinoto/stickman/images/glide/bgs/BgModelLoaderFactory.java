/*
 * Glide calls this to get the loader for "bg:" string models. build returns a new BgModelLoader on
 * every call, and teardown has nothing to release.
 */
package ru.prinoto.stickman.images.glide.bgs;

import android.graphics.Bitmap;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class BgModelLoaderFactory implements ModelLoaderFactory<String, Bitmap> {
    @Override
    public ModelLoader<String, Bitmap> build(MultiModelLoaderFactory multiFactory) {
        return new BgModelLoader();
    }

    @Override
    public void teardown() {
    }
}
