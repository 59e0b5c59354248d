/*
 * Observer that only logs each game call's JSON parameters at debug level and never answers
 * through the result.
 */
package com.tencent.estv.livesdk.gameproc.game_call_observer;

import com.tencent.estv.livesdk.gameproc.gamecaller.IResult;
import com.tencent.estv.ves.utils.L;

public class CommGameCallObserver implements IGameCallObserver {
    private static final String TAG = "livesdk_CommGameCallObserver";

    @Override
    public void onCall(String jsonParams, IResult result) {
        L.d(TAG, "onCall:" + jsonParams);
    }
}
