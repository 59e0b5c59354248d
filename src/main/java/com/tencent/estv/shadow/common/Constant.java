/*
 * Shared constants: string keys, the main plugin partKey, the log prefix, callback result codes
 * and the FROM_ID_ values.
 */
package com.tencent.estv.shadow.common;

final public class Constant {

    public static final String KEY_MULTI_PROCESS = "KEY_MULTI_PROCESS";
    public static final String KEY_PLUGIN_ZIP_PATH = "PLUGIN_ZIP_PATH";
    public static final String KEY_PLUGIN_PART_KEY = "KEY_PLUGIN_PART_KEY";
    public static final String KEY_ACTIVITY_CLASSNAME = "KEY_ACTIVITY_CLASSNAME";
    public static final String KEY_OPEN_URL = "KEY_OPEN_URL";
    public static final String KEY_EXTRAS = "KEY_EXTRAS";
    public static final String KEY_SOURCE = "KEY_SOURCE";

    /**
     * 插件包 partKey
     */
    public static final String PART_KEY_PLUGIN_MAIN_APP = "shadow-app";

    /**
     * Prepended to class tags, so SPUtils logs as "livesdk_SPUtils".
     */
    public static final String LOG_PREFIX = "livesdk_";

    /**
     * Success is 0 and both failure kinds are negative, so failure and timeout can be told apart.
     */
    public static final int CALLBACK_SUCCESS = 0;
    public static final int CALLBACK_FAIL = -1;
    public static final int CALLBACK_TIMEOUT = -2;

    public static final int FROM_ID_PRELOAD = 1000;
    public static final int FROM_ID_START_ACTIVITY = 1002;
    public static final int FROM_ID_CALL_METHOD = 1003;
}
