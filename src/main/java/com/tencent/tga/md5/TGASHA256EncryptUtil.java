/*
 * Builds a token by joining id, time, randomChars and appSecret in that order with no separator
 * and hashing the result with SHA256Util.getSHA256; the log line omits the inputs.
 */
package com.tencent.tga.md5;

import android.util.Log;

public class TGASHA256EncryptUtil {

    private static final String TAG = TGASHA256EncryptUtil.class.getSimpleName();

    public static String getToken(String id, String time, String randomChars, String appSecret){
        StringBuilder ori = new StringBuilder();
        ori.append(id);
        ori.append(time);
        ori.append(randomChars);
        ori.append(appSecret);
        String ret = ori.toString();
        ret = SHA256Util.getSHA256(ret);
        Log.d(TAG, "getToken done");
        return ret;
    }

}
