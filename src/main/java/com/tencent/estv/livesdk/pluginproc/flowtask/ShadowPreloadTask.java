/*
 * Loads the plugin zip through PluginManagerWrap and advances or fails the init flow from the
 * enter callbacks. The extras pass the zip path, a multi-process flag that is the inverse of
 * localSwitch.isSameProcess, and the plugin part key. Both outcomes record a box_tv_loadplugin
 * tracking event with the milliseconds elapsed since the call, so Track must already have been
 * initialised by PrepareTask.
 */
package com.tencent.estv.livesdk.pluginproc.flowtask;

import android.content.Context;
import android.os.Bundle;

import com.tencent.box.trackLite.Track;
import com.tencent.estv.host.PluginManagerWrap;
import com.tencent.estv.ves.host.callback.BaseEnterCallback;
import com.tencent.estv.host.flowTaskLib.FlowTask;
import com.tencent.estv.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.tga.tlog.TLog;

import java.util.Map;

public class ShadowPreloadTask extends FlowTask<InitData> {
    private static final String TAG = "livesdk_PreloadTask";

    private final Context context;

    public ShadowPreloadTask(Context context) {
        this.context = context;
    }

    @Override
    public void process(InitData data, final FlowTaskDispatcher<InitData> dispatcher) {
        TLog.i(TAG, "shadow preload start");
        // Captured before enter so both callbacks can compute the load duration.
        final long startTime = System.currentTimeMillis();
        String pluginZip = data.pluginZipFile.getAbsolutePath();
        Bundle extra = new Bundle();
        extra.putString("PLUGIN_ZIP_PATH", pluginZip);
        extra.putBoolean("KEY_MULTI_PROCESS", !data.localSwitch.isSameProcess);//动态加载使用的字段
        extra.putString("KEY_PLUGIN_PART_KEY", "shadow-app");
        TLog.i(TAG, "zip file path: " + pluginZip);
        PluginManagerWrap.getInstance(context).enter(context, 1000L, extra, new BaseEnterCallback() {
            @Override
            public void onEnterComplete() {
                TLog.i(TAG, "preload finish");
                // Success reports result "0" with the elapsed time as a string; the error path
                // reports "-1" with an extra "1" argument.
                Track.getInstance().event("box_tv_loadplugin", Track.getInstance().buildAdditionParamsMap("0", System.currentTimeMillis() - startTime + "" ));
                dispatcher.next();
            }

            @Override
            public void onEnterError(String msg) {
                TLog.e(TAG, "preload fail, error: " + msg);
                Track.getInstance().event("box_tv_loadplugin", Track.getInstance().buildAdditionParamsMap("-1", System.currentTimeMillis() - startTime + "","1"));
                dispatcher.error("preload fail");
            }

            // Left empty: the flow advances only from onEnterComplete or fails from onEnterError.
            @Override
            public void onLoadComplete(Map<String, Object> result) {

            }
        });
    }
}
