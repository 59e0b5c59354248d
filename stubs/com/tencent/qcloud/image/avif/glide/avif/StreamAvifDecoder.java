// Stand-in for the AVIF SDK's Glide decoder of AVIF images from a InputStream.
package com.tencent.qcloud.image.avif.glide.avif;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.io.IOException;
import java.io.InputStream;

/**
 * Uses BitmapFactory instead of the SDK's native libavif, so data it cannot read gives a null
 * resource, not a bitmap.
 */
public class StreamAvifDecoder implements ResourceDecoder<InputStream, Bitmap> {
    private final BitmapPool bitmapPool;
    private final ArrayPool arrayPool;

    public StreamAvifDecoder(BitmapPool bitmapPool, ArrayPool arrayPool) {
        this.bitmapPool = bitmapPool;
        this.arrayPool = arrayPool;
    }

    @Override
    public boolean handles(InputStream source, Options options) throws IOException {
        return AvifDecoding.isAvif(AvifDecoding.peek(source, 12));
    }

    @Override
    public Resource<Bitmap> decode(InputStream source, int width, int height, Options options) throws IOException {
        return BitmapResource.obtain(AvifDecoding.decode(AvifDecoding.read(source, arrayPool), width, height), bitmapPool);
    }
}
