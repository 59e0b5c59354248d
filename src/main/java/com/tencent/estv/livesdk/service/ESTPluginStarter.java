/*
 * Keeps one process-wide connection from the host to the plugin service and forwards host calls
 * over the IPluginController binder. init() stores the context and parameters. It then either
 * re-sends the parameters on a live binder or binds PluginService (same process) or
 * PluginProcessService (separate process). On connection it registers mHostCallbackStub so the
 * plugin can call back into the game side, then calls init on the controller. After a disconnect,
 * reInit() rebinds with the saved parameters, limited by a retry count, a minimum interval and the
 * quit flag. Forwarding methods do nothing, or return a default, while no controller is bound.
 */
package com.tencent.estv.livesdk.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.tencent.estv.livesdk.IHostCallback;
import com.tencent.estv.livesdk.IPluginController;
import com.tencent.estv.livesdk.gameproc.ESTGameFunUtils;
import com.tencent.estv.livesdk.gameproc.ESTPluginManager;
import com.tencent.estv.livesdk.gameproc.gamecaller.IResult;
import com.tencent.estv.ves.utils.L;
import com.tencent.estv.ves.utils.StringUtils;

public class ESTPluginStarter {
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; every public forwarding
     * method checks it for null before use.
     */
    protected IPluginController mPluginController;
    protected ServiceConnection mServiceConnection;
    private static final String TAG = "livesdk_ESTPluginStart";
    private String mParams;
    private Context mContext;
    /**
     * Set by quitLiveSdk and cleared by init(); while it is set, automatic reInit is skipped.
     */
    private boolean mQuitTag;
    private boolean mSameProcess;
    /**
     * Allows at most five automatic reconnects per init(), each at least 10000 ms of elapsed
     * realtime after the previous one.
     */
    private static final int MAX_RE_INIT_COUNT = 5;
    private static final int RE_INIT_DURATION = 10000;
    private int mReInitCount;
    /**
     * Holds the elapsed realtime of the last automatic reconnect. It starts at 0 and init() does
     * not reset it, so the first reconnect is blocked only if the device booted less than 10 s
     * ago.
     */
    private long mInitTimeStamp;

    /**
     * 宿主回调
     */
    private final IHostCallback mHostCallbackStub = new IHostCallback.Stub() {
        // Routes a plugin request into the game facade and answers through invokeCallback with the
        // same callbackUUID. A facade error and a thrown exception both answer -1 with "fail".
        @Override
        public void callGameEngine(String engineInfo, final String callbackUUID) {
            L.d(TAG, String.format("callGameEngine: info = %s, callbackUUID = %s", engineInfo, callbackUUID));
            try {
                ESTPluginManager.callGameFacade(engineInfo, new IResult() {
                    @Override
                    public void error(String s, String s1, Object o) {
                        invokeCallback(callbackUUID, -1, "fail");
                    }

                    @Override
                    public void success(int i, String s) {
                        invokeCallback(callbackUUID, i, s);
                    }
                });
            } catch (Exception e) {
                L.e(TAG, "callGameEngine error:" + e.getMessage());
                invokeCallback(callbackUUID, -1, "fail");
            }
        }

        @Override
        public void callGameProcess(IPCMessage message, String callbackUUID) {
            L.d(TAG, String.format("callGameProcess: method = %s ,info = %s, callbackUUID = %s", message.method, message.param, callbackUUID));
            // ESTGameFunUtils receives the current controller, which may be null, so that it can
            // send its own reply.
            ESTGameFunUtils.callOnGameProcess(message.method, message.param, message.bytes, callbackUUID, mPluginController);
        }

        public void invokeCallback(String callbackUUID, int result, String resultInfo) {
            try {
                // Reads the field once, so the null check and the call use the same reference even
                // if a disconnect clears mPluginController in between. With no controller, the
                // reply is dropped silently.
                IPluginController controller = mPluginController;
                if (controller != null) {
                    controller.invokeCallback(callbackUUID, result, resultInfo);
                }
            } catch (RemoteException e) {
                L.e(TAG, "invokeCallback RemoteException : " + e.getMessage());
            }
        }
    };

    /**
     * A non-null controller whose binder has died counts as not alive, which makes init() rebind
     * instead of reusing it.
     */
    private boolean checkBinderAlive() {
        return mPluginController != null && mPluginController.asBinder().isBinderAlive();
    }

    /**
     * Each call replaces the previous connection. The old one is unbound first, and the
     * IllegalArgumentException that Android throws for an unregistered connection is logged and
     * ignored. The params captured here are what the new connection sends to init.
     */
    private void connectService(final String params) {
        L.d(TAG, "connectService");
        Intent intent;
        if (mSameProcess) {
            L.d(TAG, "startService PluginService");
            intent = new Intent(mContext, PluginService.class);
        } else {
            L.d(TAG, "startService PluginProcessService");
            intent = new Intent(mContext, PluginProcessService.class);
        }
        if (mServiceConnection != null) {
            try {
                mContext.unbindService(mServiceConnection);
            } catch (IllegalArgumentException e) {
                L.e(TAG, "connectService unbindService error : " + e.getMessage());
            }
        }
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                L.d(TAG, "onServiceConnected");
                mPluginController = IPluginController.Stub.asInterface(service);
                try {
                    // The host callback is registered before init so the plugin can call back as
                    // soon as it initializes. If registration throws, init is not sent for this
                    // connection.
                    mPluginController.setHostCallback(mHostCallbackStub);
                    initParams(params);
                } catch (RemoteException e) {
                    L.e(TAG, "onServiceConnected RemoteException : " + e.getMessage());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                L.d(TAG, "onServiceDisconnected");
                try {
                    // Clearing the controller first stops the forwarding methods from using the
                    // dead binder. The connection is then unbound and a rate-limited automatic
                    // reconnect is requested.
                    mPluginController = null;
                    if (mServiceConnection != null) {
                        mContext.unbindService(mServiceConnection);
                        mServiceConnection = null;
                    }
                    L.e(TAG, "1 onServiceDisconnected reInit");
                    reInit(false);
                } catch (Exception e) {
                    L.e(TAG, "onServiceDisconnected RemoteException : " + e.getMessage());
                }
            }
        };
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public static ESTPluginStarter getInstance() {
        return ESTPluginStarter.Holder.INSTANCE;
    }

    /**
     * The holder class is loaded on the first getInstance() call, which creates the single
     * instance lazily and only once.
     */
    private static class Holder {
        private static final ESTPluginStarter INSTANCE = new ESTPluginStarter();
    }

    private void initParams(String params) {
        try{
            mPluginController.init(params);
        } catch (RemoteException e) {
            L.e(TAG, "initParams RemoteException : " + e.getMessage());
        }
    }

    /**
     * Returns an empty string when no controller is bound or the remote call fails.
     */
    public String available(String params) {
        String result = "";
        if (mPluginController == null) {
            L.e(TAG, "available fail. because mPluginController is null");
            return result;
        }

        try {
            result = mPluginController.available(params);
        } catch (RemoteException e) {
            L.e(TAG, "available RemoteException : " + e.getMessage());
        }

        return result;
    }

    /**
     * False covers both a missing controller and a failed remote call, so callers cannot tell
     * these apart from a real false answer.
     */
    public boolean available2() {
        if (mPluginController != null) {
            try {
                return mPluginController.available2();
            } catch (RemoteException e) {
                L.e(TAG, "available2 RemoteException : " + e.getMessage());
            }
        }

        return false;
    }

    public void firePlugin(String params, int flag) {
        if (mPluginController != null) {
            try {
                mPluginController.firePlugin(params, flag);
            } catch (RemoteException e) {
                L.e(TAG, "firePlugin RemoteException : " + e.getMessage());
            }
        }
    }

    public Context getContext() {
        return mContext;
    }
    public void getPlayList(String params) {
        if (mPluginController != null) {
            try {
                mPluginController.getPlayList(params);
            } catch (RemoteException e) {
                L.e(TAG, "getPlayList RemoteException : " + e.getMessage());
            }
        }
    }

    /**
     * Resets the quit flag and the retry count, so each init() starts a fresh budget of five
     * automatic reconnects.
     */
    public void init(Context context, String params, boolean sameProcess) {
        mContext = context;
        mParams = params;
        mQuitTag = false;
        mSameProcess = sameProcess;
        mReInitCount = 0;
        if (checkBinderAlive()) {
            initParams(params);
        } else {
            connectService(params);
        }
    }

    public boolean openCommunity(String params) {
        if (mPluginController != null) {
            try {
                return mPluginController.openCommunity(params);
            } catch (RemoteException e) {
                L.e(TAG, "openCommunity : " + e.getMessage());
            }
        }
        return false;
    }

    public boolean openPopWindow() {
        if (mPluginController != null) {
            try {
                return mPluginController.openPopWindow();
            } catch (RemoteException e) {
                L.e(TAG, "openPopWindow RemoteException : " + e.getMessage());
            }
        }
        return false;
    }

    public boolean quitLiveSdk(String params) {
        if (mPluginController != null) {
            try {
                // The flag is set before the remote call, so even if quitLive throws, a later
                // disconnect does not reconnect automatically.
                mQuitTag = true;
                return mPluginController.quitLive(params);
            } catch (RemoteException e) {
                L.e(TAG, "quitLiveSdk");
            }
        }
        return false;
    }

    /**
     * Checks run in order. Without a context or saved params, nothing happens. forceProc
     * reconnects at once, ignoring the quit flag, the count and the interval. Otherwise the quit
     * flag, the five-try limit and the 10 s interval must all pass. Example with the stamp at 0:
     * disconnects at 30 s, 35 s and 45 s after boot reconnect at 30 s (count 1), skip 35 s (5 s <
     * 10 s), and reconnect at 45 s (count 2).
     */
    public void reInit(boolean forceProc) {
        L.d(TAG, "Process ReInit");

        if (mContext == null || StringUtils.isNullOrEmpty(mParams)) {
            L.d(TAG, "Process ReInit Return, mContext = " + mContext + ",mParams = " + mParams + ", mQuitTag = " + mQuitTag);
            return;
        }

        if (forceProc) {
            L.d(TAG, "Process ReInit start actively");
            connectService(mParams);
            return;
        }

        if (mQuitTag) {
            L.d(TAG, "Process ReInit Return, mQuitTag = true");
            return;
        }

        if (mReInitCount >= MAX_RE_INIT_COUNT) {
            L.d(TAG, "Process ReInit To achieve Max");
            return;
        }

        if (SystemClock.elapsedRealtime() - mInitTimeStamp < RE_INIT_DURATION) {
            L.d(TAG, "Process never reInit again");
            return;
        }

        mReInitCount ++;
        mInitTimeStamp = SystemClock.elapsedRealtime();
        L.d(TAG, "Process ReInit start\uff0c count = "+ mReInitCount);
        connectService(mParams);
    }

    /**
     * As with the other forwarders, a call made before the service connects is dropped, not
     * queued.
     */
    public void reportAtta(String eventCode, String eventInfo, String[] params) {
        if (mPluginController != null) {
            try {
                mPluginController.reportAtta(eventCode, eventInfo, params);
            } catch (RemoteException e) {
                L.e(TAG, "reportAtta RemoteException : " + e.getMessage());
            }
        }
    }
}
