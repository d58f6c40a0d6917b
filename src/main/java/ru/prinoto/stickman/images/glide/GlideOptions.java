/*
 * Narrows the return type of Glide's option calls: apply and clone call the RequestOptions
 * versions and cast the result, so chained option calls keep the GlideOptions type.
 */
package ru.prinoto.stickman.images.glide;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options of this app; GlideRequests keeps its default options in this type.
 */
@SuppressWarnings("deprecation")
public final class GlideOptions extends RequestOptions implements Cloneable {

    @Override
    @NonNull
    @CheckResult
    public GlideOptions apply(@NonNull BaseRequestOptions<?> options) {
        return (GlideOptions) super.apply(options);
    }

    @Override
    @CheckResult
    public GlideOptions clone() {
        // Object cloning keeps the runtime class, so the copy is a GlideOptions and the cast
        // holds.
        return (GlideOptions) super.clone();
    }
}
