/*
 * Static entry point over Glide. The with overloads bind a LoaderOption to an Activity, Context or
 * View, and the load shortcuts go through the Context binding. The clear helpers cancel a view's
 * request or empty Glide's memory or disk cache.
 */
package com.tencent.codev_icreate.view.imageloader

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import com.bumptech.glide.Glide

object ImageLoader {

    fun with(activity: Activity): LoaderOption {
        return LoaderOption(activity)
    }

    fun clear(imageView: ImageView) {
        Glide.with(imageView).clear(imageView)
    }

    /**
     * Skips the clear once the activity is destroyed, since Glide.with throws for a destroyed
     * Activity.
     */
    fun clear(activity: Activity, imageView: ImageView) {
        if (!activity.isDestroyed) {
            Glide.with(activity).clear(imageView)
        }
    }

    fun load(context: Context, url: String?): BuilderOption<Drawable> {
        return with(context).load(url)
    }

    fun load(context: Context, @DrawableRes @RawRes resourceId: Int): BuilderOption<Drawable> {
        return with(context).load(resourceId)
    }

    fun with(context: Context): LoaderOption {
        return LoaderOption(context)
    }

    fun with(view: View): LoaderOption {
        return LoaderOption(view)
    }

    fun clear(context: Context, imageView: ImageView) {
        Glide.with(context).clear(imageView)
    }

    fun clearMemoryCache(context: Context) {
        Glide.get(context).clearMemory()
    }

    /**
     * Glide's clearDiskCache must run off the main thread, and the caller picks the thread.
     */
    fun clearDiskCache(context: Context) {
        Glide.get(context).clearDiskCache()
    }
}
