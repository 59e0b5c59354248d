package com.tencent.grobot.system;

import com.tencent.grobot.Logger;
import com.tencent.grobot.api.GRobot;
import com.tencent.grobot.api.common.Const;

/**
 * The native log system's remote settings for the pages: how a page opens (GalateaOpenMode) and
 * the web page that stands in for it. fetchLogConfig asks the native side (Logger.UpdateLogger)
 * for them from the config url that GRobot.init gave; its answer is kept here.
 */
public class FFI {
    private static volatile String configUrl = "";
    private static volatile Logger.GalateaOpenMode openMode = Logger.GalateaOpenMode.Default;
    private static volatile String fallbackH5Url = "";

    public static void setConfigUrl(String url) {
        configUrl = url == null ? "" : url;
    }

    public static void fetchLogConfig(boolean isDebug, boolean disableUpdate) {
        Logger.UpdateLogger(configUrl, Const.PLATFORM_NAME_FOR_LOG_CONFIG, isDebug, Const.URL_BASE_TEST, disableUpdate,
                (mode, content, useFallback, version) -> {
                    openMode = mode;
                    fallbackH5Url = useFallback ? content : "";
                });
    }

    public static Logger.GalateaOpenMode GetCurOpenMode() {
        return openMode;
    }

    public static String GetCurFallbackH5Url() {
        return fallbackH5Url;
    }

    /**
     * The query that tells the web page who plays: "gameId=..&openId=..".
     */
    public static String GetCurFallbackExtraParams() {
        GRobot.SdkInitExParams params = GRobot.getSdkInitExParams();
        return "gameId=" + params.gameId + "&openId=" + params.openId;
    }
}
