/*
 * Builds one Glide request per call from the url, the placeholder and error drawables and an
 * optional corner rounding. It then sends the result either straight into an ImageView or to a
 * custom target that passes ready and cleared drawables on to an IImageLoadCallback. No state is
 * kept between calls, so each load stands alone.
 */
package com.tencent.grobot.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.tencent.grobot.core.IImageLoadCallback;
import com.tencent.grobot.core.IService;

/**
 * Loads images (Glide).
 */
public class ImageService implements IService {
    /**
     * Loads [url] into [target] when one is given, else hands it to [callback]; [placeholder] shows
     * meanwhile and [error] when it fails; a [roundingRadius] above 0 rounds its corners (px).
     */
    public void load(@NonNull Context context, String url, @Nullable ImageView target, @Nullable Drawable placeholder,
                     int roundingRadius, @Nullable Drawable error, @Nullable IImageLoadCallback callback) {
        RequestBuilder<Drawable> request = Glide.with(context).load(url).placeholder(placeholder).error(error);
        if (roundingRadius > 0) {
            // The builder that transform returns is kept, so the rounding is part of the request
            // that into() starts. A radius of 0 or less skips it and leaves square corners.
            request = request.transform(new RoundedCorners(roundingRadius));
        }
        if (target != null) {
            // With a view, Glide binds the load to that view and the callback is never called. The
            // return keeps the custom-target branch from starting a second load.
            request.into(target);
            return;
        }
        // Without a view the load still runs when callback is null, and its result is simply
        // dropped.
        request.into(new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                if (callback != null) {
                    callback.onResourceReady(resource);
                }
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                // Glide calls this when the target is cleared; the drawable it hands over is
                // passed on unchanged.
                if (callback != null) {
                    callback.onLoadCleared(placeholder);
                }
            }
        });
    }
}
