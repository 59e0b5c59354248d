/*
 * Defines the remote configuration key names the SDK looks up and gathers all of them into the
 * shared JSONArray collection. Fetchers read single entries by key: SkinFileFetcher reads
 * SKIN_UPDATE_CFG for its full skin config and SKIN_PATCH_SWITCH as an on/off switch, and
 * PluginFileFetcher reads PLUGIN_UPDATE_CFG. The static block fills the collection once, when the
 * class is first initialized.
 */
package com.tencent.estv.livesdk.pluginproc.bean;

import org.json.JSONArray;

public class ConfigKey {

    /**
     * 是否开启弹窗开关
     */
    public static final String POPUP_WIN_SWITCH = "popup_win_switch";

    /**
     * 端内通用空间相关配置
     */
    public static final String COMMUNITY_H5_CONFIG = "community_h5_config";

    /**
     * 预拉取端内通用空间接口开关
     */
    public static final String COMMUNITY_HIPPY_PRE_REQUEST = "community_hippy_pre_request";

    /**
     * 预拉取端内通用空间 Hippy 模块开关
     */
    public static final String COMMUNITY_HIPPY_PRE_INIT = "community_hippy_pre_init";

    /**
     * 端内通用空间相关hippy配置
     */
    public static final String COMMUNITY_HIPPY_CONFIG = "community_hippy_config_android";

    /**
     * 端内通用空间相关hippy配置2
     */
    public static final String COMMUNITY_HIPPY_CONFIG2 = "community_hippy_config_android2";

    /**
     * 获得Android flutter插件相关更新配置
     */
    public static final String PLUGIN_UPDATE_CFG = "android_flutter_plugin_update_cfg";


    /**
     * 盒子配置key
     */
    public static final String BOX_SWITCH = "box_switch";

    /**
     * 弹窗间隔时间key
     */
    public static final String POPUP_WIN_CD = "popup_win_cd";

    /**
     * 获得IOS资源包更新配置
     */
    public static final String SKIN_UPDATE_CFG = "ios_res_cfg";

    /**
     * 退出app时候杀进程开关
     */
    public static final String ANDROID_KILL_PROC_WHEN_EXIT_SWITCH = "android_kill_proc_when_exit_switch";

    /**
     * 防沉迷开关
     */
    public static final String ANTI_ADDICTION_SWITCH = "anti_addiction_switch";

    /**
     * 刘海屏适配
     */
    public static final String ANDROID_NOTCH_ADAPTER_SWITCH = "Android_notch_adapter_switch";

    /**
     * 支持皮肤包增量更新开关
     */
    public static final String SKIN_PATCH_SWITCH = "box_android_skin_patch_switch";

    /**
     * 小入口消息盒子开关
     */
    public static final String ENTRY_MSGBOX = "entry_msgbox";

    /**
     * 同步锁-开关
     */
    public static final String ANDROID_SYNC_LOCK_SWITCH = "android_sync_lock_switch";


    /**
     * Holds all sixteen key strings, one per constant above, in the order of the put calls below
     * rather than the declaration order. It is public, static and not final, so every caller
     * shares the same array and can change it. A new key constant only appears here if a put is
     * added for it.
     */
    public static JSONArray collection = new JSONArray();

    static {
        // JSONArray.put appends, so index 0 is BOX_SWITCH and index 15 is
        // ANDROID_SYNC_LOCK_SWITCH; moving a line shifts the index of every later key.
        collection.put(BOX_SWITCH);
        collection.put(COMMUNITY_HIPPY_CONFIG);
        collection.put(COMMUNITY_H5_CONFIG);
        collection.put(COMMUNITY_HIPPY_PRE_REQUEST);
        collection.put(PLUGIN_UPDATE_CFG);
        collection.put(POPUP_WIN_SWITCH);
        collection.put(SKIN_UPDATE_CFG);
        collection.put(ANDROID_KILL_PROC_WHEN_EXIT_SWITCH);
        collection.put(POPUP_WIN_CD);
        collection.put(ANTI_ADDICTION_SWITCH);
        collection.put(COMMUNITY_HIPPY_PRE_INIT);
        collection.put(COMMUNITY_HIPPY_CONFIG2);
        collection.put(ANDROID_NOTCH_ADAPTER_SWITCH);
        collection.put(SKIN_PATCH_SWITCH);
        collection.put(ENTRY_MSGBOX);
        collection.put(ANDROID_SYNC_LOCK_SWITCH);
    }

}
