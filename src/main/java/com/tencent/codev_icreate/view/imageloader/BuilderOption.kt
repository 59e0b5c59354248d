/*
 * Wraps one Glide request builder behind a chainable API. Each option call replaces the held
 * builder with the one Glide returns, then hands back this same wrapper, so calls can be chained
 * in any number. A chain ends with one of the two into overloads, which start the load and return
 * nothing.
 */
package com.tencent.codev_icreate.view.imageloader

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey

/**
 * requestBuilder is a var because every option method overwrites it with Glide's result. Keeping
 * the returned builder is what makes each option reach the final into call.
 */
class BuilderOption<TranscodeType>(private var requestBuilder: RequestBuilder<TranscodeType>) {

    fun apply(options: RequestOptions): BuilderOption<TranscodeType> {
        requestBuilder = requestBuilder.apply(options)
        return this
    }

    fun centerCrop(): BuilderOption<TranscodeType> {
        requestBuilder = requestBuilder.centerCrop()
        return this
    }

    fun centerInside(): BuilderOption<TranscodeType> {
        requestBuilder = requestBuilder.centerInside()
        return this
    }

    /**
     * The CheckResult lint suppression only silences a warning; the assignment below still keeps
     * the builder Glide returns.
     */
    @SuppressLint("CheckResult")
    fun dontAnimate(): BuilderOption<TranscodeType> {
        requestBuilder = requestBuilder.dontAnimate()
        return this
    }

    fun error(@DrawableRes resourceId: Int): BuilderOption<TranscodeType> {
        requestBuilder = requestBuilder.error(resourceId)
        return this
    }

    fun fitCenter(): BuilderOption<TranscodeType> {
        requestBuilder = requestBuilder.fitCenter()
        return this
    }

    /**
     * Ends the chain by handing the request to Glide for this view. It returns Unit, so nothing
     * can be chained after it.
     */
    fun into(targetView: ImageView) {
        requestBuilder.into(targetView)
    }

    fun load(url: String): BuilderOption<TranscodeType> {
        requestBuilder = requestBuilder.load(url)
        return this
    }

    fun override(width: Int, height: Int): BuilderOption<TranscodeType> {
        requestBuilder = requestBuilder.override(width, height)
        return this
    }

    fun placeholder(@DrawableRes resourceId: Int): BuilderOption<TranscodeType> {
        requestBuilder = requestBuilder.placeholder(resourceId)
        return this
    }

    /**
     * Makes the same Glide override call as the override method above. For example, resize(200,
     * 100) asks Glide for a 200 by 100 pixel result.
     */
    fun resize(width: Int, height: Int): BuilderOption<TranscodeType> {
        requestBuilder = requestBuilder.override(width, height)
        return this
    }

    /**
     * Wraps the key in ObjectKey so it becomes part of Glide's cache key. A key unequal to an
     * earlier one gives a new cache entry for the same url.
     */
    fun signature(key: Any): BuilderOption<TranscodeType> {
        requestBuilder = requestBuilder.signature(ObjectKey(key))
        return this
    }

    /**
     * Target overload for consumers that are not an ImageView; Y must accept the same
     * TranscodeType, for example Bitmap after asBitmap.
     */
    fun <Y : Target<TranscodeType>> into(target: Y) {
        requestBuilder.into(target)
    }

    fun placeholder(drawable: Drawable): BuilderOption<TranscodeType> {
        requestBuilder = requestBuilder.placeholder(drawable)
        return this
    }
}
