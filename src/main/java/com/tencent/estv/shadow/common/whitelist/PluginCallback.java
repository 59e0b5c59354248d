package com.tencent.estv.shadow.common.whitelist;

/**
 * The game's answer to one plugin call (Constant.CALLBACK_*). The plugin links against this name.
 */
public interface PluginCallback {
    void onResult(int errorCode, String errorMessage);
}
