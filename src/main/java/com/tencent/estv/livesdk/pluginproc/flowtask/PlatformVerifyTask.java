/*
 * Stops the init flow with an error unless the device runs API level 21 or higher and reports
 * arm64-v8a as its CPU ABI; otherwise it logs both values and continues.
 */
package com.tencent.estv.livesdk.pluginproc.flowtask;

import android.os.Build;

import com.tencent.estv.host.flowTaskLib.FlowTask;
import com.tencent.estv.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.tga.tlog.TLog;

import java.util.ArrayList;
import java.util.List;

public class PlatformVerifyTask extends FlowTask<InitData> {
    private static final String TAG = "livesdk_PlatformTask";

    @Override
    public void process(InitData data, FlowTaskDispatcher<InitData> dispatcher) {
        // check sdk version
        if (Build.VERSION.SDK_INT < 21) {
            TLog.e(TAG, "Android version is too low, needs to be 5.0 or above");
            // Each failed check returns right after dispatcher.error, so next is never called as
            // well.
            dispatcher.error("sdk version is too low: " + Build.VERSION.SDK_INT);
            return;
        }

        // check cpu arch
        List<String> archList = new ArrayList<>();
        archList.add("arm64-v8a");
        // Build.CPU_ABI must match the single list entry exactly, so for example "x86_64" ends the
        // flow with "abi is not supported: x86_64".
        if (!archList.contains(Build.CPU_ABI)) {
            TLog.e(TAG, "CPU support architecture does not match, armeabi-v7a or arm64-v8a is required");
            dispatcher.error("abi is not supported: " + Build.CPU_ABI);
            return;
        }

        TLog.i(TAG, "PlatformVerify success, Android version: " + Build.VERSION.SDK_INT
                + " , CPU support: " + Build.CPU_ABI);
        dispatcher.next();
    }
}
