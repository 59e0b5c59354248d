/*
 * Init progress, with the current state kept in one shared static field.
 */
package com.tencent.estv.ves.manager;

public enum  InitState {
    UNINITIALIZED, INITIALIZING, INITIALIZED;

    public static InitState curState = UNINITIALIZED;

    public static boolean isInitialed() {
        return curState == INITIALIZED;
    }

}
