/*
 * Holds the SDK's shared constants: error codes with their matching messages, service base URLs
 * and request paths, SharedPreferences file names and keys, local directory names and broadcast
 * actions. Nothing is computed here. SdkfixHelper, for example, uses SP_SDK and
 * SP_ARGS_CUR_ACTIVE_PATCH to store the active patch directory.
 */
package com.tencent.grobot.api.common;

public class Const {
    /**
     * Throwing keeps the class non-instantiable even if the private constructor is reached by
     * reflection.
     */
    private Const() {
        throw new UnsupportedOperationException("Can not create an object.");
    }

    /* ---------- NB错误信息 ---------- */

    public static final int  ERROR_CODE_NB_EMPTY_MODULE    = 1102;
    /**
     * Each error code pairs with the ERROR_MSG_NB constant that has the same suffix, for example
     * 1103 with the fetch failure message.
     */
    public static final int  ERROR_CODE_NB_FETCH_FAILED    = 1103;
    public static final int  ERROR_CODE_NB_DOWNLOAD_FAILED = 1104;
    public static final int  ERROR_CODE_NB_INIT_FAILED     = 1105;
    public static final int  ERROR_CODE_NB_NO_VIEW         = 1201;
    public static final String ERROR_MSG_NB_EMPTY_MODULE    = "moduleId/moduleName is empty";
    public static final String ERROR_MSG_NB_FETCH_FAILED    = "fetch url failed";
    public static final String ERROR_MSG_NB_DOWNLOAD_FAILED = "fetch url parse respone";
    public static final String ERROR_MSG_NB_INIT_FAILED     = "sdk init failed";
    public static final String ERROR_MSG_NB_NO_VIEW         = "NBView not exist";

    public static final int  FALLBACK_H5_URL_OPEN_REQUEST_CODE = 10001;

    /**
     * SdkfixHelper.init passes this value as the module id when it builds its SdkInfo.
     */
    public static final String ID_MODULE_XIAOYUE = "GRobotSDK";

    /* ---------- 默认配置 ---------- */
    public static final String VERSION = "5.1.3";
    public static final String URL_BASE_TEST = "https://testsdk.api.example";
    public static final String URL_BASE = "https://sdk.api.example";
    /**
     * These paths start with a slash and have no host, and the base URLs above have no trailing
     * slash, so a path fits after either base.
     */
    public static final String URL_PATH_UPDATER_V1 = "/native/pack/url";
    public static final String URL_PATH_UPDATER_V2 = "/native/pack/nburl";
    public static final String URL_REPORT_UPDATER = "/native/sdk/log/report";
    public static final String URL_TYPE_DOWNLOADURL = "1";
    public static final String URL_TYPE_WEBURL = "2";
    public static final String URL_MODULE_LOCAL = "https://localhost?mid=xiaoyue";

    public static final String URL_SECURITY  = "https://tool.example/v3/xiaoyue/sdk/setting/whitelist_v2";

    public static final String PREFERENCE_NAME = "sharepefs_nb";
    public static final String SP_SDK = "settings_grobot";
    public static final String SP_LAST_PARAM_ENABLE_CONSOLE_LOG = "grobot_last_param_enable_console_log";
    /**
     * These four keys end in an underscore and so serve as key prefixes, like SP_ARGS_FONT below.
     */
    public static final String SP_ARGS_MD5_MODULE = "md5_module_";
    public static final String SP_ARGS_URL_MODULE = "url_module_";
    public static final String SP_ARGS_DEFAULT_MD5_MODULE = "default_md5_module_";
    public static final String SP_ARGS_DEFAULT_URL_MODULE = "default_url_module_";

    public static final String SP_ARGS_RUNNING_SYSTEM = "running_system";
    public static final String SP_ARGS_DEVICE_ID = "device_id";
    public static final String SP_ARGS_DEVICE_BRAND = "device_brand";
    public static final String SP_ARGS_NOTCH_SIZE = "notch_size";
    public static final String SP_ARGS_IS_NOTCH = "is_notch";
    public static final String SP_ARGS_SYSTEM_VERSION = "system_version";
    public static final String SP_ARGS_SYSTEM_MODEL = "system_model";
    public static final String SP_ARGS_CHECK_SECURITY = "check_security";

    /**
     * Written by SdkfixHelper.applyHotfix; SdkfixHelper.init reads it when forceReset is false and
     * removes it when forceReset is true.
     */
    public static final String SP_ARGS_CUR_ACTIVE_PATCH = "cur_active_patch_path";

    public static final String SP_ARGS_FONT_SET = "grobot_extra_fonts";
    public static final String SP_ARGS_FONT = "grobot_extra_font_";

    public static final String PLATFORM_NAME_FOR_LOG_CONFIG = "Android";
    public static final String DIR_DATA = "grobot";
    public static final String DIR_LOG = "log";
    public static final String DIR_FONT = "font";
    public static final String DIR_PRELOAD = "preload";
    public static final String SP_ARGS_LAST_FETCH_LOG_CONFIG_TIME="last_fetch_log_config_time";

    //for receiver 监听系统broadcast
    public static final String BROADCAST_ACTION_CLOSE = "com.tencent.grobot.internal.action_close";
    /**
     * Unlike the close action above, this value is the platform's own configuration-changed action
     * string, so it matches the system broadcast rather than an SDK-defined one.
     */
    public static final String BROADCAST_ACTION_CONFIGURATION_CHANGE = "android.intent.action.CONFIGURATION_CHANGED";

    public static final String pubKeyStr = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDGpFRfh2wg2khc5D6Ae725MGHvIlhjMpCouGHB0Aeqou23P4IV9zHeRDh1Oa7J3vwpo+L+F/F88+iNXzsB7LIZHhziXqRvnMSFqtYnYwQrD4/GfIelTPAOoZpBJJr8Y7u9J+zB/BDGcoR4XlCm3YuqFOrgXjXqUW8hcdRhpuaSkwIDAQAB";
}
