/*
 * Forwards each game call, with its result handle, to every registered observer through the
 * inherited notifyCall.
 */
package com.tencent.estv.livesdk.gameproc.gamecaller;

import com.tencent.estv.livesdk.gameproc.game_call_observer.GameCallSubject;

/***
 * 安卓游戏相关的接口类实现对象，所有安卓游戏的回调都通过该类来转接。使用的是观察者模式来
 * 回调安卓游戏的相关接口方法。
 */
public class AndroidCaller extends GameCallSubject implements IGameCaller {
    @Override
    public void call(String jsonParams, IResult gameCallResult) {
        notifyCall(jsonParams, gameCallResult);
    }
}
