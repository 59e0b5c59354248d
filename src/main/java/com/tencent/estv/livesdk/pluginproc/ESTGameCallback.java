/*
 * Forwards plugin calls to the host process over a binder callback and matches each asynchronous
 * reply to its caller by a random UUID. Pending callbacks wait in a map. Either the host's reply
 * through callback or a 5-second timeout posted on the main looper removes the entry first and
 * fires it. As a result, each callback runs at most once.
 */
package com.tencent.estv.livesdk.pluginproc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.tencent.estv.livesdk.IHostCallback;
import com.tencent.estv.livesdk.service.IPCMessage;
import com.tencent.estv.ves.utils.L;
import com.tencent.estv.shadow.common.whitelist.PluginCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ESTGameCallback implements Handler.Callback {

    private static final String TAG = "ESTGameCallback";
    private static final int HANDLE_WHAT_CHECK_CALLBACK = 100;

    private final IHostCallback mCallback;
    /**
     * Holds pending callbacks by UUID; an entry lives only from saveCallback until the reply or
     * the timeout removes it.
     */
    private final Map<String, PluginCallback> mCallbackMap;
    private final Handler mHandler;

    public ESTGameCallback(IHostCallback callback) {
        this.mCallback = callback;
        this.mCallbackMap = new HashMap<>();
        this.mHandler = new Handler(Looper.getMainLooper(), this);
    }

    private void saveCallback(String uuid, PluginCallback callback) {
        L.d(TAG, String.format("saveCallback, uuid = %s", uuid));

        // A null callback gets no map entry and no timeout, but the remote call is still sent.
        if (callback == null) {
            return;
        }

        mCallbackMap.put(uuid, callback);

        Message message = Message.obtain();
        message.what = HANDLE_WHAT_CHECK_CALLBACK;
        // Interned because removeMessages matches obj by identity; callback interns its equal UUID
        // string, so it obtains this same object and can cancel the message.
        message.obj = uuid.intern();
        mHandler.sendMessageDelayed(message, 5000 /*ms*/);
        L.d(TAG, String.format("sendMessageDelayed, uuid = %s", uuid));
    }


    public void callGameEngine(final String params, PluginCallback callback) {
        L.d(TAG, String.format("onCallGameEngine, params = %s", params));
        // If there is no host or its binder is dead, the call is dropped and the callback is never
        // invoked, not even by a timeout.
        if (mCallback == null || !mCallback.asBinder().isBinderAlive()) {
            return;
        }

        try {
            String uuid = UUID.randomUUID().toString();
            // The callback is saved before the remote call, so on a RemoteException the entry
            // stays and the caller gets -2 from the timeout five seconds later.
            saveCallback(uuid, callback);
            this.mCallback.callGameEngine(params, uuid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void callGameProcess(String method, String params, byte[] ext, PluginCallback callback) {
        L.d(TAG, String.format("onCallGameProcess, method:%s, params = %s", method, params));
        if (mCallback == null || !mCallback.asBinder().isBinderAlive()) {
            return;
        }

        try {
            String uuid = UUID.randomUUID().toString();
            saveCallback(uuid, callback);
            this.mCallback.callGameProcess(new IPCMessage(method, params, ext), uuid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void callback(String uuid, int ret, String result) {
        L.d(TAG, String.format("callback, uuid = %s, status = %d, result = %s", uuid, ret, result));
        // remove makes the reply and the timeout mutually exclusive: whichever runs second finds
        // no entry and does nothing.
        PluginCallback callback = mCallbackMap.remove(uuid);
        if (callback != null) {
            callback.onResult(ret, result);
            mHandler.removeMessages(HANDLE_WHAT_CHECK_CALLBACK, uuid.intern());
            L.d(TAG, String.format("removeMessages, uuid = %s", uuid));
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == HANDLE_WHAT_CHECK_CALLBACK) {
            String uuid = (String) msg.obj;
            PluginCallback callback = mCallbackMap.remove(uuid);
            if (callback != null) {
                // A timeout reports -2 with "time out"; a reply that arrives later for this UUID
                // is ignored.
                callback.onResult(-2, "time out");
            }
            L.d(TAG, String.format("timeout, uuid = %s", uuid));
        }
        return true;
    }
}
