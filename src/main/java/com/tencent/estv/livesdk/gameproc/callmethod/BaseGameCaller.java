package com.tencent.estv.livesdk.gameproc.callmethod;

import android.os.RemoteException;

import com.tencent.estv.livesdk.IPluginController;
import com.tencent.estv.ves.utils.L;

/**
 * A game function that the plugin calls by key (ESTGameFunUtils). Its answer goes back to the
 * plugin process under the call's id.
 */
public abstract class BaseGameCaller {
    private static final String TAG = "livesdk_BaseGameCaller";

    private final String mCallId;
    private final IPluginController mController;

    public BaseGameCaller(String callId, IPluginController controller) {
        mCallId = callId;
        mController = controller;
    }

    public abstract void call(String param, byte[] bytes);

    /**
     * Without a bound controller the answer is dropped, as the host callback's own answers are.
     */
    protected void callback(int code, String msg) {
        try {
            if (mController != null) {
                mController.invokeCallback(mCallId, code, msg);
            }
        } catch (RemoteException e) {
            L.e(TAG, "callback RemoteException : " + e.getMessage());
        }
    }
}
