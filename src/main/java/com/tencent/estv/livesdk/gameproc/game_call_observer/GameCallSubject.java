/*
 * Keeps the game-call observers and fans each call out to them. notifyCall sets and clears the
 * changed flag under the object lock and copies the list there. It then calls the observers
 * outside the lock, so registrations made during a round only affect later calls.
 */
package com.tencent.estv.livesdk.gameproc.game_call_observer;

import com.tencent.estv.livesdk.gameproc.gamecaller.IResult;

import java.util.Vector;

public abstract class GameCallSubject implements IGameCallSubject {

    private boolean changed = false;
    private Vector<IGameCallObserver> observers;

    public GameCallSubject() {
        observers = new Vector<IGameCallObserver>();
    }

    protected synchronized void clearChanged() {
        changed = false;
    }

    protected synchronized boolean hasChanged() {
        return changed;
    }

    protected void notifyCall(String jsonParams, IResult gameCallResult) {
        Object[] arrLocal;

        setChanged();
        synchronized (this) {
            if (!hasChanged())
                return;
            arrLocal = observers.toArray();
            clearChanged();
        }

        // Runs in reverse registration order: with A then B registered, B.onCall runs before
        // A.onCall.
        for (int i = arrLocal.length-1; i>=0; i--)
            ((IGameCallObserver)arrLocal[i]).onCall(jsonParams, gameCallResult);
    }

    @Override
    public synchronized void registerObserver(IGameCallObserver o) {
        // Null is rejected and equal duplicates are ignored, so each observer gets each call once.
        if (o == null)
            throw new NullPointerException();
        if (!observers.contains(o))
            observers.addElement((IGameCallObserver) o);
    }

    @Override
    public void removeAllObservers() {
        observers.removeAllElements();
    }

    protected synchronized void setChanged() {
        changed = true;
    }

    @Override
    public synchronized void unRegisterObserver(IGameCallObserver o) {
        observers.removeElement(o);
    }
}
