/*
 * Defines the string keys looked up in the config center, and at class load gathers them into the
 * shared JSON array collection. SkinFileFetcher and PluginFileFetcher read their update entries
 * through these keys. SkinFileFetcher reads SKIN_PATCH_SWITCH on its own, and it is the one key
 * not put into collection.
 */
package com.tencent.estv.ves.manager.bean;

import org.json.JSONArray;

public class ConfigKey {
    /**
     * Key whose value is the full skin update entry that SkinFileFetcher.getUpdateCfg parses.
     */
    public static final String SKIN_UPDATE_CFG = "ios_res_cfg";
    /**
     * Key whose value is the plugin update entry that PluginFileFetcher returns unchanged.
     */
    public static final String PLUGIN_UPDATE_CFG = "android_ves_plugin_update_cfg";
    public static final String BOX_SWITCH = "box_switch";
    public static final String COMMUNITY_HIPPY_CONFIG = "community_hippy_config_android";//社区hippy相关配置--android
    public static final String COMMUNITY_H5_CONFIG = "community_h5_config";
    public static final String COMMUNITY_HIPPY_PRE_REQUEST = "community_hippy_pre_request";
    public static final String POPUP_WIN_SWITCH = "popup_win_switch";
    public static final String ANDROID_KILL_PROC_WHEN_EXIT_SWITCH = "android_kill_proc_when_exit_switch";
    public static final String POPUP_WIN_CD = "popup_win_cd";

    /**
     * Boolean switch that must be on before SkinFileFetcher will pick a patch download.
     */
    public static final String SKIN_PATCH_SWITCH = "box_android_skin_patch_switch";
    public static final String ANTI_ADDICTION_SWITCH = "anti_addiction_switch";//防沉迷开关

    public static final String COMMUNITY_HIPPY_PRE_INIT = "community_hippy_pre_init";

    public static final String COMMUNITY_HIPPY_CONFIG2 = "community_hippy_config_android2";

    public static final String ANDROID_NOTCH_ADAPTER_SWITCH = "Android_notch_adapter_switch"; //凹度屏适配开关

    /**
     * Public, static and mutable, so every caller shares one array; entries keep the order of the
     * put calls below.
     */
    public static JSONArray collection = new JSONArray();
    static {
        // Runs once when the class is first loaded.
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
    }
}
