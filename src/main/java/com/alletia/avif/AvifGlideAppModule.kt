/*
 * Hooks AVIF decoding into Glide. When Glide builds its registry it calls registerComponents,
 * which adds decoders for InputStream and ByteBuffer sources. These produce a Bitmap for still
 * images and an AvifSequenceDrawable for image sequences. The chained registry calls run in order,
 * so a throw midway keeps the earlier registrations and skips the later ones.
 */
package com.alletia.avif

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.annotation.Keep
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule
import com.tencent.libavif.AvifSequenceDrawable
import com.tencent.qcloud.image.avif.glide.avif.ByteBufferAvifDecoder
import com.tencent.qcloud.image.avif.glide.avif.ByteBufferAvifSequenceDecoder
import com.tencent.qcloud.image.avif.glide.avif.StreamAvifDecoder
import com.tencent.qcloud.image.avif.glide.avif.StreamAvifSequenceDecoder
import java.io.InputStream
import java.nio.ByteBuffer

@GlideModule
@Keep
class AvifGlideAppModule : AppGlideModule() {

    /**
     * Prepend puts the bitmap decoders ahead of Glide's defaults in BUCKET_BITMAP, so they are
     * tried first. Append places the sequence decoders after any decoders already registered for
     * the same source and result types.
     */
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        Log.i(TAG, "registerComponents")
        try {
            //注册图片解码
            registry
                .prepend(
                    Registry.BUCKET_BITMAP,
                    InputStream::class.java,
                    Bitmap::class.java,
                    //用自己的StreamAvifDecoder替换Glide默认提供的StreamBitmapDecoder
                    StreamAvifDecoder(glide.bitmapPool, glide.arrayPool)
                ).prepend(
                    Registry.BUCKET_BITMAP,
                    ByteBuffer::class.java,
                    Bitmap::class.java,
                    //用自己的ByteBufferAvifDecoder替换Glide默认提供的ByteBufferBitmapDecoder
                    ByteBufferAvifDecoder(glide.bitmapPool)
                ).append(
                    InputStream::class.java,
                    AvifSequenceDrawable::class.java,
                    StreamAvifSequenceDecoder(glide.bitmapPool, glide.arrayPool)
                )
                .append(
                    ByteBuffer::class.java,
                    AvifSequenceDrawable::class.java,
                    ByteBufferAvifSequenceDecoder(glide.bitmapPool)
                )
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    companion object {
        const val TAG = "AvifGlideAppModule"
    }
}
