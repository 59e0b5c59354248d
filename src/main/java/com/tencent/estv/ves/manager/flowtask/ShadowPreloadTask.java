/*
 * Loads the plugin package through Shadow.preload and advances the flow only when the callback
 * reports success. process passes the absolute path of initData.pluginZipFile and then returns.
 * The callbacks later store the plugin library directory in initData and send a box_tv_loadplugin
 * event with the elapsed milliseconds. They then call either dispatcher.next() or a
 * SHADOW_PRELOAD_FAILED error.
 */
package com.tencent.estv.ves.manager.flowtask;

import android.content.Context;

import com.tencent.box.trackLite.Track;
import com.tencent.estv.ves.host.Shadow;
import com.tencent.estv.ves.host.callback.BaseEnterCallback;
import com.tencent.estv.ves.host.flowTaskLib.FlowTask;
import com.tencent.estv.ves.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.ves.host.flowTaskLib.FlowTaskResult;
import com.tencent.estv.ves.manager.InitData;
import com.tencent.estv.ves.utils.L;

import java.io.File;
import java.util.Map;

public class ShadowPreloadTask extends FlowTask<InitData> {
    private static final String TAG = "vessdk_PreloadTask";

    private final Context context;

    public ShadowPreloadTask(Context context) {
        this.context = context;
    }

    @Override
    public void process(final InitData initData, final FlowTaskDispatcher<InitData> dispatcher) {
        L.d(TAG, "shadow preload start");

        final long preloadStartTime = System.currentTimeMillis();

        // pluginZipFile must be non-null, because it is dereferenced here and this method has no
        // catch.
        String zipFilePath = initData.pluginZipFile.getAbsolutePath();
        L.d(TAG, "zip file path: " + zipFilePath);

        Shadow.preload(
                context,
                zipFilePath,
                new BaseEnterCallback() {
                    @Override
                    public void onLoadComplete(Map<String, Object> stringObjectMap) {
                        L.d(TAG, "preload onLoadComplete");
                        // The map value under "libraryDir" is cast to File; an absent key leaves
                        // initData.libraryDir null.
                        initData.libraryDir = (File) stringObjectMap.get("libraryDir");
                    }

                    @Override
                    public void onEnterComplete() {
                        L.d(TAG, "preload finish");
                        // Success is reported with result "0" and the elapsed time. For example, a
                        // preload that completes 850 ms after start sends "0" and "850".
                        Track.getInstance().event("box_tv_loadplugin", Track.getInstance().buildAdditionParamsMap("0",""+(System.currentTimeMillis()-preloadStartTime)));
                        dispatcher.next();
                    }

                    @Override
                    public void onEnterError(String msg) {
                        L.d(TAG, "preload fail");
                        // Failure sends "-1" with the elapsed time and an extra "1" argument
                        // before the flow is stopped with an error.
                        Track.getInstance().event("box_tv_loadplugin", Track.getInstance().buildAdditionParamsMap("-1",""+(System.currentTimeMillis()-preloadStartTime),"1"));
                        dispatcher.error(FlowTaskResult.ErrCode.SHADOW_PRELOAD_FAILED.getValue(), "preload fail");
                    }
                });
    }
}
