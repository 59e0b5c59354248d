/*
 * Resolves the plugin zip for the init flow and records its file and version in initData. process
 * first tries a debug-only copy read from a content provider. If that is not enabled or fails, a
 * PluginFileFetcher downloads the package. When the download fails, the cached
 * FilePath.FILE_PLUGIN is used instead. Only when both the download and the cache are unavailable
 * does the task report an error.
 */
package com.tencent.estv.livesdk.pluginproc.flowtask;

import android.content.Context;
import android.net.Uri;

import com.tencent.box.trackLite.Track;
import com.tencent.estv.ves.host.flowTaskLib.FlowRecord;
import com.tencent.estv.host.flowTaskLib.FlowTask;
import com.tencent.estv.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.estv.livesdk.pluginproc.download.FileFetcher;
import com.tencent.estv.livesdk.pluginproc.download.PluginFileFetcher;
import com.tencent.estv.livesdk.utils.ESTUtil;
import com.tencent.estv.livesdk.utils.FilePath;
import com.tencent.estv.ves.utils.FileUtils;
import com.tencent.estv.shadow.common.whitelist.LocalSwitchBean;
import com.tencent.tga.tlog.TLog;

import java.io.File;
import java.io.InputStream;

/**
 * FetchPluginTask
 * <p>
 * 1、使用网络下载的插件包(Estv-plugin.zip)。
 */
public class FetchPluginTask extends FlowTask<InitData> implements FlowRecord {

    private static final String TAG = "livesdk_FetchPluginTask";

    private final Context mContext;

    public FetchPluginTask(Context context) {
        mContext = context;
    }

    /**
     * Builds the fetcher with a callback that decides the flow outcome: each callback invocation
     * ends in exactly one dispatcher.next() or dispatcher.error().
     */
    private FileFetcher getFileFetcher(InitData initData, FlowTaskDispatcher<InitData> dispatcher) {

        // Captured when the fetcher is built, just before start is called, so the tracked
        // durations cover the download.
        long opStartTimestamp = System.currentTimeMillis();

        FileFetcher pluginDownloader = new PluginFileFetcher();
        pluginDownloader.setCallback(new FileFetcher.Callback() {

            @Override
            public void onSuccess(File file, long pluginVersion) {
                TLog.i(TAG, "PluginFile download success, version = " + pluginVersion);
                initData.pluginVersion = pluginVersion;
                initData.pluginZipFile = file;
                Track.getInstance().event("box_tv_getplugin", Track.getInstance().buildAdditionParamsMap("0", System.currentTimeMillis() - opStartTimestamp + ""));
                dispatcher.next();
            }

            @Override
            public void onFail(String msg, int type) {
                TLog.e(TAG, "PluginFile download fail, errorType:" + type + ", errorMsg:" + msg);

                // 如果失败了, 采用缓存的插件
                File cachePlugin = FilePath.FILE_PLUGIN;
                // In this fallback to the cached package, the version is read from the file itself
                // and no tracking event is sent.
                if (cachePlugin.exists()) {
                    TLog.i(TAG, "PluginFile download fail, change to use local plugin: " + cachePlugin.getPath());
                    initData.pluginVersion = ESTUtil.getPluginVersion(cachePlugin);
                    initData.pluginZipFile = cachePlugin;
                    dispatcher.next();
                    return;
                }

                TLog.e(TAG, "plugin task fail. " + "because download fail and local plugin file is not exist!");
                // The failure event carries code "-1", the elapsed milliseconds and an extra "1"
                // field.
                Track.getInstance().event("box_tv_getplugin", Track.getInstance().buildAdditionParamsMap("-1", System.currentTimeMillis() - opStartTimestamp + "", "1"));
                dispatcher.error(msg);
            }
        });
        return pluginDownloader;
    }

    // 判断是否加载demo的本地插件
    private boolean useLocalPluginIfNeed(InitData initData, FlowTaskDispatcher<InitData> dispatcher) {
        LocalSwitchBean localSwitch = initData.localSwitch;
        // Both Debug and isPluginLocalUpdate must be set; otherwise the method returns false and
        // the network path is used.
        if (localSwitch.Debug && localSwitch.isPluginLocalUpdate) {
            InputStream is = null;
            try {
                Uri pluginUri = Uri.parse("content://com.tencent.estvdemo.cross.fileprovider/plugin/estv-plugin.zip");
                is = mContext.getContentResolver().openInputStream(pluginUri);
                // The provider stream is copied into the app cache dir as estv-plugin-local.zip,
                // and that copy becomes initData.pluginZipFile.
                File outFile = new File(mContext.getCacheDir(), "estv-plugin-local.zip");
                FileUtils.writeFileFromIS(outFile, is, false);
                if (outFile.exists()) {
                    initData.pluginVersion = ESTUtil.getPluginVersion(outFile);
                    initData.pluginZipFile = outFile;
                    TLog.i(TAG, "useLocalPluginIfNeed success, local pluginVersion:" + initData.pluginVersion);
                    dispatcher.next();
                    // Returning true tells process that dispatcher.next() has already been called,
                    // so it must not start a download as well.
                    return true;
                }
            } catch (Exception e) {
                // An exception, for example when the provider URI cannot be opened, is logged and
                // falls through to a false return, letting process try the network instead.
                TLog.e(TAG, "useLocalPluginIfNeed error. 加载本地插件失败:" + e.getMessage());
            } finally {
                // The stream is passed to closeIO on every path, including after an exception.
                FileUtils.closeIO(is);
            }
            TLog.e(TAG, "useLocalPluginIfNeed fail");
            return false;
        }
        TLog.d(TAG, "useLocalPluginIfNeed false. because demo plugin switch is not open");
        return false;
    }

    @Override
    public void process(InitData initData, FlowTaskDispatcher<InitData> dispatcher) {
        TLog.i(TAG, "FetchPluginTask start");
        if (useLocalPluginIfNeed(initData, dispatcher)) {
            TLog.d(TAG, "use local plugin");
            return;
        }
        TLog.d(TAG, "try to get net plugin");
        FileFetcher fileFetcher = getFileFetcher(initData, dispatcher);
        // The first attempt passes false as the last argument, the same value FetchSkinTask uses
        // for its first attempt. resourceMode comes from the caller's init parameters.
        fileFetcher.start(mContext, initData.initParamBean.resourceMode, false);
    }

}
