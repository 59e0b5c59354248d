/*
 * Rejects devices the SDK cannot run on before later flow tasks start. process checks, in order,
 * the API level, the primary CPU ABI and whether the runtime is 64-bit. The first failing check
 * reports PLATFORM_VERIFY_FAILED and returns, and only a device that passes all three reaches
 * dispatcher.next().
 */
package com.tencent.estv.ves.manager.flowtask;

import android.os.Build;
import android.util.Log;

import com.tencent.estv.ves.host.flowTaskLib.FlowTask;
import com.tencent.estv.ves.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.ves.host.flowTaskLib.FlowTaskResult;
import com.tencent.estv.ves.manager.InitData;

import java.util.ArrayList;
import java.util.List;

public class PlatformVerifyTask extends FlowTask<InitData> {
    private static final String TAG = "vessdk_PlatformTask";

    /**
     * 平台校验 <br/>
     * 1, 判断是不是5.0以上的Android系统;<br/>
     * 2, 判断是不是arm64-v8a架构;<br/>
     * 3, 判断是不是64位数;<br/>
     */
    @Override
    public void process(InitData initData, FlowTaskDispatcher<InitData> dispatcher) {

        //判断是不是5.0以上的Android系统
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // The check is "< LOLLIPOP", so API 21 itself is accepted and is the first accepted
            // level.
            Log.e(TAG, "Android版本过低，需要5.0以上");
            //不兼容，判断为非5.0以上系统
            dispatcher.error(FlowTaskResult.ErrCode.PLATFORM_VERIFY_FAILED.getValue(), "sdk version is too low: " + Build.VERSION.SDK_INT);
            // Returning right after the error keeps the later checks and dispatcher.next() from
            // running for a device that already failed.
            return;
        }

        //判断是不是arm64-v8a架构
        List<String> supportList = new ArrayList<String>();
        // Only this one ABI is listed and contains() compares whole strings, so a primary ABI of
        // armeabi-v7a or x86_64 fails the check below.
        supportList.add("arm64-v8a");

        //判断支持的架构
        boolean isSupport = supportList.contains(Build.CPU_ABI);
        if (!isSupport) {
            Log.e(TAG, "CPU支持架构不匹配，需要arm64-v8a");
            dispatcher.error(FlowTaskResult.ErrCode.PLATFORM_VERIFY_FAILED.getValue(), "abi is not supported: " + Build.CPU_ABI);
            return;
        }

        //判断是不是64位系统
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//23
            // Process.is64Bit exists only from API 23, which is why lower levels fall back to the
            // os.arch system property.
            boolean is64bit = android.os.Process.is64Bit();
            if (!is64bit) {//目前允许64位
                Log.e(TAG, "目前开播只支持64位");
                dispatcher.error(FlowTaskResult.ErrCode.PLATFORM_VERIFY_FAILED.getValue(), "32bit is not supported: " + is64bit);
                return;
            }
        } else {//方式2:
            String osArch = System.getProperty("os.arch");
            // A null os.arch counts as 32-bit. A value such as "aarch64" passes because it
            // contains "64", while "armv7l" fails.
            boolean is64bit = (osArch != null && osArch.contains("64"));
            if (!is64bit) {//目前允许64位
                Log.e(TAG, "目前开播只支持64位");
                dispatcher.error(FlowTaskResult.ErrCode.PLATFORM_VERIFY_FAILED.getValue(), "32bit is not supported");
                return;
            }
            Log.d(TAG, "64 bit check succ from system");
        }
        Log.d(TAG, "PlatformVerify成功: Android版本:" + Build.VERSION.SDK_INT + " ,CPU架构:" + Build.CPU_ABI);

        dispatcher.next();
    }

}
