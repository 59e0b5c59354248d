/*
 * Groups constants as nested interfaces: a log prefix, API paths, content URIs for plugin, config
 * and skin files, class and method names held as strings, and small integer and string codes.
 */
package com.tencent.estv.ves;

public interface VESConstants {
    String LOG_PREFIX = "vessdk_";

    public interface HTTP {
        /**
         * Both paths begin with a slash.
         */
        String PATH_AUTH = "/v1/core/auth";
        String PATH_GET_TAB_LIST = "/v1/tvservice/get_tab_list";
    }

    public interface Uri {
        String PLUGIN = "content://com.tencent.estvdemo.cross.fileprovider/plugin/estvves-plugin.zip";
        String CFG = "content://com.tencent.estvdemo.cross.fileprovider/cfg/cfg.txt";
        String SKIN = "content://com.tencent.estvdemo.cross.fileprovider/plugin/est.skin";
    }

    public static interface COMMON_PARAM {
        public static final int CLIENT_TYPE = 1;
        public static final int APP_TYPE = 7;
    }

    public static interface INTENT {
        /**
         * Held as strings rather than class literals, so this code has no compile-time dependency
         * on those classes.
         */
        String BROADCAST_ENTRY_ACTIVITY = "com.tencent.estv.broadcasting.biz.entry.BroadcastingEntryActivity";
        String LIVE_SLUG_ACTIVITY = "com.tencent.estv.activity.ESTVHomeTransparentActivity";
    }

    public static interface GAMENOTIFY {
        String GAMENOTIFY_CLASS = "com.tencent.estv.broadcasting.gamenotify.GameNotifyUtil";
        String GAMENOTIFY_TO_FOREGROUND = "notifyGameToForeground";
        String GAMENOTIFY_TO_BACKGROUND = "notifyGameToBackground";
        String GAMENOTIFY_FINISH_BROADCASTING = "finishBroadcasting";
    }

    public static interface SWITCH_STATUS {
        int OPEN = 1;
        int CLOSE = 0;
    }

    public static interface AvailableResult {
        /**
         * Only these two result codes are defined here.
         */
        String SUCC_FOR_NATIVE = "1";
        String FAILED = "3";
    }

    public static interface GAME_ENGINE {
        int UNITY = 1;
        int UE4 = 2;
        int ANDROID = 3;
        int COCOS = 4;
        int COCOS_CREATOR = 5;
    }

    public static interface ResourceMode {
        /**
         * Values run 0 to 2.
         */
        int FROM_REMOTE = 0;
        int FROM_ASSETS = 1;
        int FROM_GAME = 2;
    }

    public static interface SP {
        String refresh_token = "refresh_token";
    }

    public interface Config {
        String LIVE_SDK_VERSION = "10190203320";
    }
}
