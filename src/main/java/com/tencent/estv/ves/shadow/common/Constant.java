/*
 * Holds shared constants: the log tag prefix, intent and bundle keys for plugin launches and
 * method calls, integer result codes, source ids, and account-type strings.
 */
package com.tencent.estv.ves.shadow.common;

public final class Constant {

    /**
     * Prepended to log tags, so AndroidCaller's TAG becomes "vessdk_AndroidCaller".
     */
    public static final String LOG_PREFIX = "vessdk_";

    public static final String PART_KEY_PLUGIN_MAIN_APP = "shadow-app";

    public static final String KEY_PLUGIN_PART_KEY = "KEY_PLUGIN_PART_KEY";

    public static final String KEY_ACTIVITY_CLASSNAME = "KEY_ACTIVITY_CLASSNAME";

    public static final String KEY_OPEN_URL = "KEY_OPEN_URL";

    public static final String KEY_PLUGIN_ZIP_PATH = "PLUGIN_ZIP_PATH";

    // 调用的方法名
    public static final String KEY_METHOD = "KEY_METHOD";
    public static final String KEY_PARAMS = "KEY_PARAMS";
    public static final String KEY_CLASSNAME = "KEY_CLASSNAME";
    public static final String KEY_EXTRAS = "KEY_EXTRAS";

    /**
     * Zero means success and negatives mean failure. The shown game callers pass CALLBACK_SUCCESS
     * to IResult.success.
     */
    public static final int CALLBACK_SUCCESS = 0;
    public static final int CALLBACK_FAIL = -1;
    public static final int CALLBACK_TIMEOUT = -2;

    public static final int FROM_ID_PRELOAD = 1000;
    public static final int FROM_ID_START_ACTIVITY = 1002;
    public static final int FROM_ID_CALL_METHOD = 1003;

    /**
     * Account types are strings, not ints, so comparisons must be string comparisons.
     */
    public static final String ACCOUNT_TYPE_QQ = "1";
    public static final String ACCOUNT_TYPE_WECHAT = "2";
}
