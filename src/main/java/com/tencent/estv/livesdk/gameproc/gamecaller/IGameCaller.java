/*
 * Delivers a game call's JSON parameters together with a result handle.
 */
package com.tencent.estv.livesdk.gameproc.gamecaller;

public interface IGameCaller {
    void call(String jsonParams, IResult gameCallResult);
}
