// Stand-in for the AVIF SDK's Glide decoders: AVIF data is recognised by its "ftypavif"/"ftypavis"
// brand and decoded by the platform (Android 12+ decodes AVIF).
package com.tencent.qcloud.image.avif.glide.avif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Decoding goes through BitmapFactory, which gives null where it cannot read the data (AVIF before
 * Android 12), whereas the SDK decodes AVIF with its native libavif on any Android version.
 */
final class AvifDecoding {
    private AvifDecoding() {
    }

    static boolean isAvif(byte[] head) {
        if (head.length < 12) {
            return false;
        }
        String brand = new String(head, 4, 8, StandardCharsets.US_ASCII);
        return brand.equals("ftypavif") || brand.equals("ftypavis");
    }

    static byte[] peek(InputStream source, int count) throws IOException {
        source.mark(count);
        byte[] head = new byte[count];
        int read = 0;
        while (read < count) {
            int n = source.read(head, read, count - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        source.reset();
        return head;
    }

    static byte[] peek(ByteBuffer source, int count) {
        byte[] head = new byte[Math.min(count, source.remaining())];
        source.duplicate().get(head);
        return head;
    }

    static byte[] read(InputStream source, ArrayPool arrayPool) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = arrayPool.get(16 * 1024, byte[].class);
        try {
            int n;
            while ((n = source.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            arrayPool.put(buffer);
        }
        return out.toByteArray();
    }

    static byte[] read(ByteBuffer source) {
        byte[] data = new byte[source.remaining()];
        source.duplicate().get(data);
        return data;
    }

    static Bitmap decode(byte[] data, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        while (width > 0 && height > 0 && options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
