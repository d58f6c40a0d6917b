/*
 * Glide factory that returns a new StateThumbModelLoader on each build call without using
 * multiFactory. teardown has nothing to release because the loader keeps no per-instance state.
 */
package ru.prinoto.stickman.editor2.data.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class StateThumbModelLoaderFactory implements ModelLoaderFactory<String, Bitmap> {
    @Override
    public ModelLoader<String, Bitmap> build(MultiModelLoaderFactory multiFactory) {
        return new StateThumbModelLoader();
    }

    @Override
    public void teardown() {

    }
}
