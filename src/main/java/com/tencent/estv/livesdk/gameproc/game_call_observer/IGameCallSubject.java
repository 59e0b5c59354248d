/*
 * Contract for adding and removing the observers that game calls are fanned out to.
 */
package com.tencent.estv.livesdk.gameproc.game_call_observer;

/**
 * @Description:观察者模式的接口
 */
public interface IGameCallSubject {
    void registerObserver(IGameCallObserver o);

    void unRegisterObserver(IGameCallObserver o);

    // 清空当前所有观察者
    void removeAllObservers();
}
