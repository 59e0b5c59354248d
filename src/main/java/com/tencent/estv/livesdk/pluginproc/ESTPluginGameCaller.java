package com.tencent.estv.livesdk.pluginproc;

import com.tencent.estv.shadow.common.whitelist.GameCaller;
import com.tencent.estv.shadow.common.whitelist.PluginCallback;

/**
 * The plugin process's GameCaller: sends the plugin's calls to the game through the host
 * callback, and hands the game's answers back to the waiting callbacks.
 */
public class ESTPluginGameCaller implements GameCaller {
    private final ESTGameCallback mGameCallback;

    public ESTPluginGameCaller(ESTGameCallback gameCallback) {
        mGameCallback = gameCallback;
    }

    @Override
    public void callGameEngine(String content, PluginCallback callback) {
        mGameCallback.callGameEngine(content, callback);
    }

    @Override
    public void callGameProcess(String method, String params, byte[] content, PluginCallback callback) {
        mGameCallback.callGameProcess(method, params, content, callback);
    }

    /**
     * The game's answer to the call sent under [uuid].
     */
    public void callback(String uuid, int ret, String result) {
        mGameCallback.callback(uuid, ret, result);
    }
}
