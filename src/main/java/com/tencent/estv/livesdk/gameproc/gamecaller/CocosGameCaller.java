/*
 * Hands each game call's JSON, with the client type given at construction, to a native host
 * function, then reports code 0. If anything throws, only the stack trace is printed.
 */
package com.tencent.estv.livesdk.gameproc.gamecaller;

public class CocosGameCaller implements IGameCaller {

    private final int clientType;

    public CocosGameCaller(int clientType) {
        this.clientType = clientType;
    }

    @Override
    public void call(String jsonParams, IResult gameCallResult) {
        try {
            callHost(clientType, jsonParams);
            gameCallResult.success(0, "success");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static native void callHost(int clientType, String jsonParams);
}
