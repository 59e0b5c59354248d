// Stand-in for the AVIF SDK's Glide decoder of AVIF images from a ByteBuffer.
package com.tencent.qcloud.image.avif.glide.avif;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes with BitmapFactory rather than the SDK's native libavif, so unreadable data gives a null
 * resource.
 */
public class ByteBufferAvifDecoder implements ResourceDecoder<ByteBuffer, Bitmap> {
    private final BitmapPool bitmapPool;

    public ByteBufferAvifDecoder(BitmapPool bitmapPool) {
        this.bitmapPool = bitmapPool;
    }

    @Override
    public boolean handles(ByteBuffer source, Options options) throws IOException {
        return AvifDecoding.isAvif(AvifDecoding.peek(source, 12));
    }

    @Override
    public Resource<Bitmap> decode(ByteBuffer source, int width, int height, Options options) throws IOException {
        return BitmapResource.obtain(AvifDecoding.decode(AvifDecoding.read(source), width, height), bitmapPool);
    }
}
