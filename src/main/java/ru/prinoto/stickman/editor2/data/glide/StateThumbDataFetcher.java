package ru.prinoto.stickman.editor2.data.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;

/**
 * Loads the thumb of one state of a bone picture for a model
 * "bonestate:&lt;bone picture id&gt;+&lt;state&gt;".
 */
public class StateThumbDataFetcher extends BoneThumbDataFetcher {

    StateThumbDataFetcher(String model) {
        super(model);
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super Bitmap> callback) {
        try {
            String[] parts = model.replace(StateThumbModelLoader.DATA_URI_PREFIX, "").split("\\+");
            int boneId = Integer.parseInt(parts[0]);
            int state = Integer.parseInt(parts[1]);
            callback.onDataReady(repo().loadThumb(boneId, state));
        } catch (Exception e) {
            callback.onLoadFailed(e);
        }
    }
}
