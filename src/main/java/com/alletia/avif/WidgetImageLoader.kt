/*
 * Loads images with Glide for app widgets. loadIntoWidget, or loadBackground for a single id,
 * decodes a background bitmap asynchronously into WidgetImageTarget, which pushes it into the
 * given RemoteViews view for each widget id. loadAvatarBitmap instead fetches an avatar
 * synchronously and returns it. Both first pass the URL through toOptimizedUrl, which may add a
 * format query for CDN images. Remote flags read through WidgetConfigMgr switch downsampling, AVIF
 * and reporting.
 */
package com.alletia.avif

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.widget.RemoteViews
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.alletia.common.log.Logger2
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.utils.report.TDMReportUtil

object WidgetImageLoader {

    /**
     * Caches only a successful class lookup, so later calls skip Class.forName. A failed lookup is
     * not cached and is retried on every call.
     */
    private var hasCheckGlide = false
    // 大背景图
    fun loadIntoWidget(
        context: Context,
        configBigBg: String,
        remoteView: RemoteViews,
        radius: Int,
        viewId: Int,
        appWidgetIds: IntArray
    ) {
        try {
            val dm = context.resources.displayMetrics
            // AT_MOST with an override of the screen size keeps the decoded image no larger than
            // the screen. CenterCrop then crops to that size, e.g. 1080 by 2340 pixels on such a
            // screen.
            var options = RequestOptions()
                .downsample(DownsampleStrategy.AT_MOST)
                .override(dm.widthPixels, dm.heightPixels)
            Logger2.debug(
                "AppWidgetHelper",
                "widthPixels:${dm.widthPixels} heightPixels:${dm.heightPixels}"
            )

            // With a radius of zero or less, rounded corners are skipped. Otherwise RoundedCorners
            // is applied after CenterCrop, in array order.
            val transforms: Array<BitmapTransformation> = if (radius <= 0) {
                arrayOf(CenterCrop())
            } else {
                arrayOf(CenterCrop(), RoundedCorners(radius))
            }
            val optimizedUrl = toOptimizedUrl(configBigBg)

            // With down_sample_widget_bg off, the options are dropped and no override is set, so
            // the target's default original size governs decoding and cropping. PREFER_RGB_565
            // uses two bytes per pixel instead of four for images without alpha.
            // DiskCacheStrategy.ALL keeps both the source and the transformed result on disk.
            val glideRequest = if (WidgetConfigMgr.optBool("down_sample_widget_bg", true)) {
                Glide.with(context).asBitmap().apply(options)
            } else {
                Glide.with(context).asBitmap()
            }
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .load(optimizedUrl)
                .format(DecodeFormat.PREFER_RGB_565)
                .transform(*transforms)
            glideRequest.into(
                WidgetImageTarget(
                    appWidgetIds, radius, optimizedUrl, context, remoteView, viewId, configBigBg
                )
            )
        } catch (e: Throwable) {
            // Any failure while building or starting the request is only logged, and no widget
            // update happens.
            e.printStackTrace()
            Logger2.error("AppWidgetHelper", "", e)
        }
    }

    fun loadBackground(context: Context, url: String, remoteView: RemoteViews, radius: Int, viewId: Int, appWidgetId: Int) =
        loadIntoWidget(context, url, remoteView, radius, viewId, intArrayOf(appWidgetId))

    /**
     * Receives the finished bitmap and fans it out to every widget id. It keeps the optimized url
     * for logs and reports, and the original configBigBg for the failure log.
     */
    private class WidgetImageTarget(
        private val appWidgetIds: IntArray,
        private val radius: Int,
        private val url: String,
        private val context: Context,
        private val remoteView: RemoteViews,
        private val viewId: Int,
        private val configBigBg: String
    ) : CustomTarget<Bitmap>() {

        // Only logs, so no widget view is reset when Glide clears the load.
        override fun onLoadCleared(placeholder: Drawable?) {
            Logger2.info("AppWidgetHelper", "onLoadCleared")
        }

        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            Logger2.info(
                "AppWidgetHelper",
                "appWidgetId:$appWidgetIds radius:$radius onResourceReady bytes size:${resource.byteCount} " +
                        "width:${resource.width} height:${resource.height} \nurl:$url"
            )
            if (WidgetConfigMgr.optBool("report_bitmap_size", false)) {
                try {
                    // Reports only bitmaps whose allocation exceeds 2,097,152 bytes. For example,
                    // a 1080 by 2340 RGB_565 bitmap takes 5,054,400 bytes and is reported.
                    // Reporting errors are swallowed so the widget update below still runs.
                    if (resource.allocationByteCount > 1024 * 1024 * 2) {
                        TDMReportUtil.reportEvent3(
                            "ei", mapOf(
                                "name" to "large_widget_bmp",
                                "size" to resource.allocationByteCount.toString(),
                                "desc" to url,
                                "scence" to "bg"
                            )
                        )
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            // The same bitmap, RemoteViews and viewId go to every id, so all listed widgets show
            // one image.
            for (appWidgetId in appWidgetIds) {
                AppWidgetHelper.updateWidgetBitmap(resource, context, remoteView, viewId, appWidgetId)
            }
        }

        override fun onLoadFailed(errorDrawable: Drawable?) {
            Logger2.info("AppWidgetHelper", "onLoadFailed $configBigBg")
            // report_load_fail defaults to on, so failures are reported unless the flag is turned
            // off.
            if (WidgetConfigMgr.optBool("report_load_fail", true)) {
                TDMReportUtil.reportEvent3(
                    "ei", mapOf(
                        "name" to "widget_icon_failed",
                        "scence" to "cloudInfinite",
                        "extra" to url
                    )
                )
            }
        }
    }

    /**
     * Cases are checked in order. AVIF is chosen when widget_avif is on, the url is a CDN url and
     * Glide's generated module loads. Otherwise CDN urls ending in .png, .jpg or .jpeg get a webp
     * query, so a CDN url ending a.png becomes a.png?imageMogr2/format/webp. Anything else,
     * including upper-case extensions, is returned unchanged.
     */
    fun toOptimizedUrl(url: String): String {
        return if (WidgetConfigMgr.optBool("widget_avif", false)
            && url.isCdnUrl()
            && isGlideModuleAvailable()
        ) {
            "$url?imageMogr2/format/avif"
        } else if (url.isCdnUrl() && (
                    url.endsWith(".png")
                            || url.endsWith(".jpg")
                            || url.endsWith(".jpeg")
                    )
        ) {
            "$url?imageMogr2/format/webp"
        } else {
            url
        }
    }

    private fun isGlideModuleAvailable(): Boolean {
        return try {
            if (hasCheckGlide) {
                return true
            }
            // Glide generates this class only when an @GlideModule app module such as
            // AvifGlideAppModule is compiled in. Without that class the AVIF decoders are not
            // registered, so AVIF is never requested.
            Class.forName("com.bumptech.glide.GeneratedAppGlideModuleImpl")
            hasCheckGlide = true
            hasCheckGlide
        } catch (e: Exception) {
            Log.e("AppWidgetHelper", e.message.toString(), e)
            hasCheckGlide
        }
    }

    // CDN image that carries no imageMogr2 processing parameters yet
    private fun String?.isCdnUrl(): Boolean {
        // Null counts as not CDN. Urls already holding ?imageMogr2 are excluded, so a second
        // format query is not appended.
        if (this == null) {
            return false
        }
        return contains("cdn.lolm-club.qq.com") && !contains("?imageMogr2")
    }

    // 头像
    fun loadAvatarBitmap(
        context: Context,
        avatar: String,
        size: Int,
        needToSkipCache: Boolean = false
    ): Bitmap? {
        // Declared outside the try so the catch block can report the url that was requested.
        var optimizedUrl = ""
        try {
            optimizedUrl = toOptimizedUrl(avatar)

            // skipMemoryCache lets callers force a fresh decode, DATA caches only the downloaded
            // source on disk, and timeout(5000) gives the fetch five seconds. submit(size, size)
            // makes centerCrop produce a size-by-size square.
            val futureTarget = Glide.with(context)
                .asBitmap()
                .load(optimizedUrl)
                .skipMemoryCache(needToSkipCache)
                .timeout(5000)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .centerCrop()
                .submit(size, size)
            // get() blocks the calling thread until the load finishes or fails. Any exception,
            // including a failed load, lands in the catch below, which returns null.
            return futureTarget.get()
        } catch (e: Throwable) {
            e.printStackTrace()
            if (WidgetConfigMgr.optBool("report_load_fail", true)) {
                TDMReportUtil.reportEvent3(
                    "ei", mapOf(
                        "name" to "widget_icon_failed",
                        "scence" to "friend",
                        "extra" to optimizedUrl
                    )
                )
            }
            return null
        }
    }
}
