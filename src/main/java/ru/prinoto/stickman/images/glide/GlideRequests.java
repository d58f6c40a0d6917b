/*
 * Gives the app a Glide request manager whose loading methods return the app's own GlideRequest
 * type instead of the base RequestBuilder. The base RequestManager routes asBitmap, asDrawable,
 * asFile, asGif, download and every load overload through as(), which is overridden here to build
 * a GlideRequest. That is what makes each downcast in these overrides hold. Default options passed
 * in are wrapped so the stored defaults are GlideOptions, keeping the app's generated option
 * methods available on every request built afterwards.
 */
package ru.prinoto.stickman.images.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class GlideRequests extends RequestManager {

    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @Override
    public GlideRequests addDefaultRequestListener(RequestListener<Object> listener) {
        // The base method returns the same manager instance, so the cast to this subclass cannot
        // fail; returning the subtype lets callers keep chaining app-specific calls.
        return ((GlideRequests) super.addDefaultRequestListener(listener));
    }

    @NonNull
    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        // Synchronized like the base method, because default options are shared by every request
        // later built from this manager.
        return ((GlideRequests) super.applyDefaultRequestOptions(requestOptions));
    }

    @NonNull
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceType) {
        // The single factory point: every asX and load overload below ends up here through the
        // base class, so each one receives a GlideRequest and its cast succeeds.
        return new GlideRequest<ResourceType>(glide, this, resourceType, context);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Bitmap> asBitmap() {
        return ((GlideRequest<Bitmap>) super.asBitmap());
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> asDrawable() {
        return ((GlideRequest<Drawable>) super.asDrawable());
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<File> asFile() {
        return ((GlideRequest<File>) super.asFile());
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<GifDrawable> asGif() {
        return ((GlideRequest<GifDrawable>) super.asGif());
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<File> download(@Nullable Object model) {
        return ((GlideRequest<File>) super.download(model));
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<File> downloadOnly() {
        return ((GlideRequest<File>) super.downloadOnly());
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
        // The load overloads start from asDrawable(), so each yields a Drawable request whatever
        // the model type (Bitmap, Uri, File, resource id, String, URL, byte array or Object).
        return ((GlideRequest<Drawable>) super.load(bitmap));
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
        return ((GlideRequest<Drawable>) super.load(drawable));
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable Uri uri) {
        return ((GlideRequest<Drawable>) super.load(uri));
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable File file) {
        return ((GlideRequest<Drawable>) super.load(file));
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable @DrawableRes @RawRes Integer resourceId) {
        return ((GlideRequest<Drawable>) super.load(resourceId));
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable Object model) {
        return ((GlideRequest<Drawable>) super.load(model));
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable String string) {
        return ((GlideRequest<Drawable>) super.load(string));
    }

    @NonNull
    @CheckResult
    @Deprecated
    @Override
    public GlideRequest<Drawable> load(@Nullable URL url) {
        return ((GlideRequest<Drawable>) super.load(url));
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable byte[] model) {
        return ((GlideRequest<Drawable>) super.load(model));
    }

    @NonNull
    @Override
    public synchronized GlideRequests setDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        return ((GlideRequests) super.setDefaultRequestOptions(requestOptions));
    }

    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet) {
        // Options that are already GlideOptions are stored as they are; any other RequestOptions
        // is copied onto a fresh GlideOptions, so the stored defaults are of the generated type on
        // both branches.
        if (toSet instanceof GlideOptions) {
            super.setRequestOptions(toSet);
        } else {
            super.setRequestOptions(new GlideOptions().apply(toSet));
        }
    }
}
