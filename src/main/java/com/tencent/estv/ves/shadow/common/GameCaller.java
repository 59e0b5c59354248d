/*
 * Engine-call contract, taking a string payload or an object, method and bytes, with results
 * through PluginCallback.
 */
package com.tencent.estv.ves.shadow.common;

public interface GameCaller {

    void callGameEngine(String content, PluginCallback callback);

    void callGameProcess(String gameCallObjName, String gameCallObjMethod, byte[] content,
                         PluginCallback callback);
}
