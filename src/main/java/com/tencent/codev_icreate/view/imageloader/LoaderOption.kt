/*
 * Holds one Glide RequestManager, chosen by the constructor, whose lifecycle follows the given
 * Activity, Context or View. It turns each load source into a BuilderOption. asBitmap switches the
 * decode type to Bitmap, while every load overload yields a Drawable builder.
 */
package com.tencent.codev_icreate.view.imageloader

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestListener

class LoaderOption {
    private val requestManager: RequestManager

    constructor(activity: Activity) {
        requestManager = Glide.with(activity)
    }

    constructor(context: Context) {
        requestManager = Glide.with(context)
    }

    constructor(view: View) {
        requestManager = Glide.with(view)
    }

    fun asBitmap(): BuilderOption<Bitmap> {
        return BuilderOption(requestManager.asBitmap())
    }

    /**
     * Registers on the shared manager rather than on one request, so the listener sees each later
     * load made through this RequestManager.
     */
    fun addRequestListener(requestListener: RequestListener<Any>) {
        requestManager.addDefaultRequestListener(requestListener)
    }

    fun clear(view: View) {
        requestManager.clear(view)
    }

    fun load(@DrawableRes @RawRes resourceId: Int): BuilderOption<Drawable> {
        return BuilderOption(requestManager.load(resourceId))
    }

    /**
     * The nullable sources in these overloads are passed straight to Glide, which treats a null
     * model as a failed load.
     */
    fun load(url: String?): BuilderOption<Drawable> {
        return BuilderOption(requestManager.load(url))
    }

    fun load(bitmap: Bitmap?): BuilderOption<Drawable> {
        return BuilderOption(requestManager.load(bitmap))
    }

    fun load(byteArray: ByteArray?): BuilderOption<Drawable> {
        return BuilderOption(requestManager.load(byteArray))
    }

    fun load(uri: Uri?): BuilderOption<Drawable> {
        return BuilderOption(requestManager.load(uri))
    }
}
