/*
 * Bound service whose binder accepts printLog calls from other processes and forwards each one to
 * GRobot.printLog inside this service's process.
 */
package com.tencent.grobot.api.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.tencent.grobot.api.GRobot;

public class MultiProcessService extends Service {
    private final IMultiProcessService.Stub mBinder = new IMultiProcessService.Stub() {
        @Override
        public void printLog(int level, String tag, String msg) {
            GRobot.printLog(level, tag, msg);
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
