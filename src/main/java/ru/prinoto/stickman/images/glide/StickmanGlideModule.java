/*
 * Registers the app's own String-to-Bitmap model loaders with Glide when the app-wide Glide
 * instance is set up, so string models such as saved works, items, packs, backgrounds and editor
 * thumbnails are decoded by these factories before Glide's built-in String loaders are tried.
 */
package ru.prinoto.stickman.images.glide;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

import ru.prinoto.stickman.editor2.data.glide.BoneThumbModelLoaderFactory;
import ru.prinoto.stickman.editor2.data.glide.StateThumbModelLoaderFactory;
import ru.prinoto.stickman.images.glide.bgs.BgModelLoaderFactory;
import ru.prinoto.stickman.images.glide.items.ItemModelLoaderFactory;
import ru.prinoto.stickman.images.glide.packs.PackModelLoaderFactory;
import ru.prinoto.stickman.images.glide.saved.SavedModelLoaderFactory;

@GlideModule
public class StickmanGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // Each prepend puts its factory in front of those already registered for String to Bitmap,
        // so the lookup order is the reverse of these lines: the state-thumbnail factory is tried
        // first and the saved-work factory last. Glide uses the first loader whose handles()
        // accepts the string, so the order matters only where two factories accept the same
        // string.
        registry.prepend(String.class, Bitmap.class, new SavedModelLoaderFactory());
        registry.prepend(String.class, Bitmap.class, new ItemModelLoaderFactory());
        registry.prepend(String.class, Bitmap.class, new PackModelLoaderFactory());
        registry.prepend(String.class, Bitmap.class, new BgModelLoaderFactory());
        registry.prepend(String.class, Bitmap.class, new BoneThumbModelLoaderFactory());
        registry.prepend(String.class, Bitmap.class, new StateThumbModelLoaderFactory());
    }
}
