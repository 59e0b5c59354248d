/*
 * A lazily created singleton binds the service in its constructor. Once connected, it installs
 * printLog as the NB core's log interface; a disconnect or destroyInstance removes it again.
 * printLog sends each line over the binder and falls back to the local log when the remote call
 * fails or no service is bound.
 */
package com.tencent.grobot.system;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.tencent.grobot.api.service.IMultiProcessService;
import com.tencent.grobot.api.service.MultiProcessService;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.up.nb.core.utils.GlobalUtil;

/**
 * In a process of its own (the isolated web page), binds MultiProcessService, so that the NB
 * core's log (TLog) goes to GRobot.printLog in the main process.
 */
public class MultiProcessHelper implements ServiceConnection {
    private static MultiProcessHelper instance;

    private final Context context;
    private volatile IMultiProcessService service;

    private MultiProcessHelper(Context context) {
        this.context = context.getApplicationContext();
        // The first getInstance call starts the binding here, but lines are only redirected once
        // onServiceConnected runs.
        this.context.bindService(new Intent(this.context, MultiProcessService.class), this, Context.BIND_AUTO_CREATE);
    }

    /**
     * This is synchronized together with destroyInstance, so concurrent callers cannot create two
     * bindings or unbind twice.
     */
    public static synchronized MultiProcessHelper getInstance() {
        if (instance == null) {
            instance = new MultiProcessHelper(AppContexts.host());
        }
        return instance;
    }

    public static synchronized void destroyInstance() {
        if (instance != null) {
            instance.context.unbindService(instance);
            // The log interface is cleared before the instance is dropped, so the core stops
            // calling printLog on a helper whose binding is gone.
            GlobalUtil.getInstance().setLogInterface("", null);
            instance = null;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = IMultiProcessService.Stub.asInterface(binder);
        GlobalUtil.getInstance().setLogInterface("", this::printLog);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
        GlobalUtil.getInstance().setLogInterface("", null);
    }

    private void printLog(int priority, String tag, String msg) {
        try {
            service.printLog(priority, tag, msg);
        } catch (RemoteException | NullPointerException e) {
            Log.println(priority, tag, msg);
        }
    }
}
