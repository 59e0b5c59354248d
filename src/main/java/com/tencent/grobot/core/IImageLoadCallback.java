/*
 * Callback pair: the loaded drawable once it is ready, or the placeholder, possibly null, once the
 * load is cleared.
 */
package com.tencent.grobot.core;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives an image that ImageService loaded.
 */
public interface IImageLoadCallback {
    void onResourceReady(@NonNull Drawable resource);

    void onLoadCleared(@Nullable Drawable placeholder);
}
