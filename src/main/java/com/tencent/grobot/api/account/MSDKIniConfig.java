/*
 * Loads game and login channel settings once from the MSDKConfig.ini asset into static fields. Its
 * getters return -1 or an empty string until a load has succeeded. sHasInit turns true only after
 * every key has been read, so a failed load leaves it false and a later init call tries again.
 */
package com.tencent.grobot.api.account;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.tencent.grobot.api.common.IniEditor;

import java.io.IOException;
import java.io.InputStream;

public class MSDKIniConfig {
    private static final String TAG = "MSDKIniConfig";

    // 初始化状态
    private static volatile boolean sHasInit = false;

    // MSDK 环境配置
    private static volatile String sGameId = "";
    private static volatile String sGameKey = "";

    // 微信渠道配置
    private static volatile String sWXAppId = "";

    // QQ渠道配置
    private static volatile String sQQAppId = "";

    /**
     * Parses the stored id on each call; for example, a value of "12a" throws, is logged and
     * yields -1, the same result as before init.
     */
    public static int gameID() {
        if (sHasInit) {
            try {
                return Integer.parseInt(sGameId);
            } catch (Exception e) {
                Log.e(TAG, "gameID parse failed." + e);
            }
        }
        return -1;
    }

    public static String gameKey() {
        if (sHasInit) {
            return sGameKey;
        } else {
            return "";
        }
    }

    /**
     * Entries are looked up by section and key, and the section names must match the ini file
     * exactly, including the space in the first one.
     */
    public static void init(Context context) {
        if (!sHasInit) {
            Resources res = context.getResources();
            InputStream in = null;
            try {
                in = res.getAssets().open("MSDKConfig.ini");
                IniEditor iniEditor = new IniEditor();
                iniEditor.load(in);
                sGameId = iniEditor.get("MSDK 环境配置", "MSDK_GAME_ID");
                sGameKey = iniEditor.get("MSDK 环境配置", "MSDK_SDK_KEY");

                sWXAppId = iniEditor.get("微信渠道配置", "WECHAT_APP_ID");

                sQQAppId = iniEditor.get("QQ渠道配置", "QQ_APP_ID");

                sHasInit = true;
            } catch (IOException e) {
                Log.d(TAG, "open asset failed." + e);
            } finally {
                if(in != null){
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.e(TAG, "close asset stream failed." + e);
                    }
                }
            }
        }
    }

    public static String wxAppId() {
        if (sHasInit) {
            return sWXAppId;
        } else {
            return "";
        }
    }

    public static String qqAppId() {
        if (sHasInit) {
            return sQQAppId;
        } else {
            return "";
        }
    }
}
