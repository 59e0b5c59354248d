/*
 * Static helper that tells whether the running process is the app's main one; the class cannot be
 * instantiated.
 */
package com.tencent.grobot.api.common;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

/**
 * Process helpers.
 */
public class Utils {
    private Utils() {
        throw new UnsupportedOperationException("Can not create an object.");
    }

    /**
     * Whether this is the app's main process, the one named as the package; false without a
     * context.
     */
    public static boolean isMainProcess(Context context) {
        if (context == null) {
            return false;
        }
        String name = null;
        // From Android P the process name is read directly; on older versions it is found by
        // matching this process's pid among the running app processes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            name = Application.getProcessName();
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    name = info.processName;
                }
            }
        }
        // When no name was found, name stays null and the result is false.
        return context.getPackageName().equals(name);
    }
}
