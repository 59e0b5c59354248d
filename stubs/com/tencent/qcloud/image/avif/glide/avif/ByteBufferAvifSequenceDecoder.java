// Stand-in for the AVIF SDK's Glide decoder of animated AVIF from a ByteBuffer; it shows the first frame.
package com.tencent.qcloud.image.avif.glide.avif;

import android.content.res.Resources;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.SimpleResource;
import com.tencent.libavif.AvifSequenceDrawable;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Ignores the bitmap pool and gives a still first frame, where the SDK's drawable plays every
 * frame.
 */
public class ByteBufferAvifSequenceDecoder implements ResourceDecoder<ByteBuffer, AvifSequenceDrawable> {

    public ByteBufferAvifSequenceDecoder(BitmapPool bitmapPool) {
    }

    @Override
    public boolean handles(ByteBuffer source, Options options) throws IOException {
        return AvifDecoding.isAvif(AvifDecoding.peek(source, 12));
    }

    @Override
    public Resource<AvifSequenceDrawable> decode(ByteBuffer source, int width, int height, Options options) throws IOException {
        return new SimpleResource<>(new AvifSequenceDrawable(Resources.getSystem(), AvifDecoding.decode(AvifDecoding.read(source), width, height)));
    }
}
