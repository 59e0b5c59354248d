package com.tencent.estv.ves.utils;

import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/*
    StringUtils
    字符串工具类 (the livesdk side uses it too)
 */

public class StringUtils {

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isNullOrEmpty(str);
    }

    /**
     * The UTF-8 text of a base64 string; null or empty input comes back as it is.
     */
    public static String base64Decode(String str) {
        if (isNullOrEmpty(str)) {
            return str;
        }
        return new String(Base64.decode(str, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    public static String urlEncode(String str) {
        return Uri.encode(str);
    }
}
