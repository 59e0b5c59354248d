/*
 * Hashes a string with SHA-256 and returns the digest as hex text; the class has one static method
 * and no state.
 */
package com.tencent.tga.md5;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA256Util {

    /**
     * The SHA-256 digest of the text's UTF-8 bytes, as 64 lowercase hex digits.
     */
    public static String getSHA256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // "%02x" pads each byte to two digits and prints a negative byte as unsigned, so
                // 10 gives "0a" and -1 gives "ff"; 32 bytes make 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
