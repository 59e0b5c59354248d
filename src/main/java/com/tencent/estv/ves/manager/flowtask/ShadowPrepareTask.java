/*
 * Installs Shadow's Android logger once per process and then lets the flow continue. A static flag
 * shared by all instances makes later runs go straight to dispatcher.next(). An
 * IllegalStateException is tolerated and still completes the setup. Any other exception reports
 * SHADOW_PREPARE_FAILED without setting the flag, so a later run tries again.
 */
package com.tencent.estv.ves.manager.flowtask;

import android.content.Context;

import com.tencent.estv.shadow.core.common.LoggerFactory;
import com.tencent.estv.ves.host.flowTaskLib.FlowTask;
import com.tencent.estv.ves.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.ves.host.flowTaskLib.FlowTaskResult;
import com.tencent.estv.ves.host.utils.AndroidLogLoggerFactory;
import com.tencent.estv.ves.manager.InitData;
import com.tencent.estv.ves.utils.L;

public class ShadowPrepareTask extends FlowTask<InitData> {
    private static final String TAG = "vessdk_ShadowPrepareTask";

    public ShadowPrepareTask(Context context) {
        this.mContext = context;
    }
    private Context mContext;

    /**
     * Static, so it holds across task instances and flows for the life of the process. It is set
     * only after the logger factory has been installed.
     */
    private static boolean initialized = false;

    private static void setWebViewDataDirectorySuffix() {

        // 不做 webview 目录隔离，只打印日志
        L.i(TAG,"setWebViewDataDirectorySuffix do nothing");
    }

    @Override
    public void process(InitData initData, FlowTaskDispatcher<InitData> dispatcher) {

        if (initialized) {
            dispatcher.next();
            return;
        }

        try {

            setWebViewDataDirectorySuffix();

            LoggerFactory.setILoggerFactory(new AndroidLogLoggerFactory());
            initialized = true;
            dispatcher.next();

        } catch (IllegalStateException e) {
            e.printStackTrace();
            L.e("ShadowPrepareTask","webview suffix set error : " + e.getMessage());
            // 忽略该错误，继续初始化
            LoggerFactory.setILoggerFactory(new AndroidLogLoggerFactory());
            initialized = true;
            dispatcher.next();
        } catch (Exception e) {
            e.printStackTrace();
            dispatcher.error(FlowTaskResult.ErrCode.SHADOW_PREPARE_FAILED.getValue(),"ShadowInitTask error");
        }

    }
}
