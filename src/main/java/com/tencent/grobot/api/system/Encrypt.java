/*
 * Hex and MD5 helpers. md5 hashes either a string's UTF-8 bytes or a whole stream and returns the
 * digest as lowercase hex, two characters per byte.
 */
package com.tencent.grobot.api.system;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The encrypt-related utils.
 */
@SuppressWarnings("unused")
public class Encrypt {
    public static String bytesToHexString(byte[] bytes) {
        if (null == bytes || 0 == bytes.length) return null;

        final char[] hex = "0123456789abcdef".toCharArray();
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte aByte : bytes) {
            // Shifting a negative byte keeps its sign bits, so the mask is needed: byte -1 gives
            // (-1 >> 4) & 0x0F = 15 and -1 & 0x0F = 15, appending "ff".
            builder.append(hex[(aByte >> 4) & 0x0F])
                    .append(hex[aByte & 0x0F]);
        }
        return builder.toString();
    }

    /**
     * Calculate the md5 value for given string.
     *
     * @param string The string
     * @return The md5 value.
     */
    public static String md5(String string) {
        byte[] hash;

        try {
            int sdk_version = Build.VERSION.SDK_INT;
            // StandardCharsets is used from API 19 on, and older levels name the charset as text,
            // which is what can raise UnsupportedEncodingException. A null string throws
            // NullPointerException here, uncaught.
            if (sdk_version >= Build.VERSION_CODES.KITKAT) {
                hash = MessageDigest.getInstance("MD5").digest(string.getBytes(StandardCharsets.UTF_8));
            } else {
                hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
            }
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // If MD5 or UTF-8 is unavailable, the input text itself comes back instead of a hash.
            return string;
        }

        StringBuilder builder = new StringBuilder(hash.length * 2);

        for (byte b : hash) {
            int iByte = b & 0xFF;
            // Pads single-digit values: 0x0A gives iByte 10, so "0" + "a" = "0a", keeping the
            // result at 32 characters.
            if (iByte < 16) builder.append('0');
            builder.append(Integer.toHexString(iByte));
        }

        return builder.toString();
    }

    public static String md5(InputStream stream) throws IOException {
        DigestInputStream dis = null;
        String code = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            dis = new DigestInputStream(stream, digest);
            // The DigestInputStream feeds each byte read into the digest, so the loop only drains
            // the stream in 256 KiB chunks; closing it also closes the caller's stream.
            byte[] buffer = new byte[256 * 1024];

            while (dis.read(buffer) > 0) ;
            digest = dis.getMessageDigest();
            byte[] result = digest.digest();
            code = bytesToHexString(result);
        } catch (NoSuchAlgorithmException e){
        } finally {
            if(dis != null){
                dis.close();
            }
        }
        return code;
    }
}
