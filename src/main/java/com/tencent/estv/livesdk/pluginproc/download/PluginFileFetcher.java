/*
 * Fetches the Flutter plugin archive by plugging the plugin's file path, bundled asset name,
 * game-supplied path and version reader into FileFetcher. It never uses patches, so start always
 * compares versions and downloads the full file when the config's ver is newer.
 */
package com.tencent.estv.livesdk.pluginproc.download;

import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.estv.livesdk.pluginproc.bean.ConfigKey;
import com.tencent.estv.livesdk.utils.ESTUtil;
import com.tencent.estv.livesdk.utils.FilePath;
import com.tencent.tga.tlog.TLog;

import java.io.File;

public class PluginFileFetcher extends FileFetcher {

    private static final String TAG = "livesdk_PluginFetcher";

    @Override
    boolean shouldUsePatch() {
        //Flutter 插件不使用增量更新
        return false;
    }

    @Override
    long getFileVersion(File localFile) {
        return ESTUtil.getPluginVersion(localFile);
    }

    /**
     * Ignores both arguments and returns the PLUGIN_UPDATE_CFG entry unchanged; the version
     * comparison happens in start.
     */
    @Override
    String getUpdateCfg(boolean forceReDownload, long localVer) {
        String pluginCfg = ESTUtil.getCfg(InitData.getInstance().authInfo, ConfigKey.PLUGIN_UPDATE_CFG);
        TLog.d(TAG, "getUpdateCfg plugin:" + pluginCfg);
        return pluginCfg;
    }

    @Override
    File localFile() {
        return FilePath.FILE_PLUGIN;
    }

    @Override
    String fromGameFilePath() {
        return InitData.getInstance().initParamBean.pluginPath;
    }

    @Override
    String fileName() {
        return "estv-plugin.zip";
    }

    @Override
    protected String getTag() {
        return TAG;
    }


}
