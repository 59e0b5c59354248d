package com.tencent.estv.livesdk.gameproc.game_call_observer;

import com.tencent.estv.livesdk.gameproc.gamecaller.IResult;

/**
 * @Description: 实现观察者模式的接口
 */
public interface IGameCallObserver {
    //标准观察者接口，jsonParams为游戏回调类方法的参数数据，即输入数据
    void onCall(String jsonParams, IResult result);
}
