package com.tencent.estv.shadow.common.whitelist;

/**
 * The plugin's way into the game (PluginDataHolder): a message for the game engine, or a game
 * function by key run in the game's process. The plugin links against this name.
 */
public interface GameCaller {

    void callGameEngine(String content, PluginCallback callback);

    void callGameProcess(String method, String params, byte[] content, PluginCallback callback);
}
