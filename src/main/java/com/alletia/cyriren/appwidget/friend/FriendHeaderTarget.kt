/*
 * Receives the outcome of one Glide avatar request for the list factory. Success and failure alike
 * mark the original URL done in the shared loadStatusMap, and once no fetch remains in flight it
 * runs a final full refresh and resets the retry schedule. The loaded bitmap is not applied here;
 * the refresh rebuilds rows, which read the avatar through WidgetImageLoader.
 */
package com.alletia.cyriren.appwidget.friend

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.alletia.common.log.Logger2

class FriendHeaderTarget(
    private val key: String,
    private val factory: BaseListRemoteViewsFactory,
    private val optimizedUrl: String,
) : CustomTarget<Bitmap>() {

    override fun onLoadCleared(placeholder: Drawable?) {
        Logger2.w(BaseListRemoteViewsFactory.TAG, "onLoadCleared " + optimizedUrl)
    }

    override fun onResourceReady(
        resource: Bitmap,
        transition: Transition<in Bitmap>?
    ) {
        Logger2.i(BaseListRemoteViewsFactory.TAG, "glide $key loadDone")
        factory.loadStatusMap[key] = true
        if (factory.isAllLoadDone()) {
            factory.fullRefresh(true)
            factory.resetAsyncRefresh("glide")
        }
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        Logger2.w(
            BaseListRemoteViewsFactory.TAG,
            key + " onLoadFailed weakHashMap size:" + factory.remoteViewsCache.size
        )
        factory.loadStatusMap[key] = true
        if (factory.isAllLoadDone()) {
            // On failure the final refresh runs only while cached rows remain.
            if (factory.remoteViewsCache.isNotEmpty()) {
                factory.fullRefresh(true)
                factory.resetAsyncRefresh("glide")
            }
        }
    }
}
