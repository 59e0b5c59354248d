/*
 * Reports a call's outcome as an int error code and message.
 */
package com.tencent.estv.ves.shadow.common;

public interface PluginCallback {
    void onResult(int errorCode, String errorMessage);
}
