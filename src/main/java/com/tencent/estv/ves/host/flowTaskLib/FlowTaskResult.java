/*
 * Receives a flow's outcome on the main thread: onResult with the data once every record has
 * advanced or after interrupt, and onError with a numeric code and message when a step reports
 * failure.
 */
package com.tencent.estv.ves.host.flowTaskLib;

public interface FlowTaskResult<T> {
    public static enum ErrCode {
        SUCCESS(0),
        AUTH_SWITCH_CLOSED(8888),
        UNKNOWN_FAILED(10000),
        PLUGIN_DOWNLOAD_FAILED(10001),//插件下载失败
        SKIN_DOWNLOAD_FAILED(10002),//皮肤下载失败
        SKIN_PARSE_FAILED(10003),//皮肤解析失败
        PLATFORM_VERIFY_FAILED(10004),
        PREPARE_FAILED(10005),//插件预开启失败
        SHADOW_PRELOAD_FAILED(10006),//shadow预加载失败
        SHADOW_PREPARE_FAILED(10007),//shadow预开启失败
        TAB_REQUEST_FAILED(10008),//Tab请求失败
        AUTH_REQUEST_FAILED(10009),//auth请求失败
        READ_APP_CONFIG_FAILED(10010),//读取本地文件失败
        PARSE_SKIN_INFO_FAILED(10011),//解析皮肤信息失败
        SKIN_FILE_NOT_EXIST(10012),//皮肤文件不存在
        INIT_PLUGIN_DATA_ERROR(10013);//插件内部数据初始化出错

        private final int value;

        ErrCode(int value) {
            this.value = value;
        }

        /**
         * The dispatcher passes this int, not the enum, to onError; for example, UNKNOWN_FAILED
         * reaches it as 10000.
         */
        public int getValue() {
            return value;
        }
    }

    void onResult(T initData);

    void onError(int errCode, String errMsg);
}
