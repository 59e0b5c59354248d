/*
 * Process-wide init progress: InitStarter sets INITIALIZING, and init's callbacks set INITIALIZED
 * or UNINITIALIZED.
 */
package com.tencent.estv.livesdk.pluginproc;

/**
 * 枚举状态，初始化过程
 */
public enum InitState {

    UNINITIALIZED,  //未初始化
    INITIALIZING,   //初始化中
    INITIALIZED;    //初始化完毕

    public static InitState curState = UNINITIALIZED;

    public static boolean isInitialed() {
        return curState == INITIALIZED;
    }
}
