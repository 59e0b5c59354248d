/*
 * Fetches the plugin zip as a full package every time. The update entry comes straight from the
 * PLUGIN_UPDATE_CFG key, and the file is stored at FilePath.FILE_VES_PLUGIN. It is seeded from the
 * asset estvves-plugin.zip or from the plugin path given at init, and its version is read through
 * ESTUtil.getPluginVersion.
 */
package com.tencent.estv.ves.manager.download;

import com.tencent.estv.ves.manager.InitData;
import com.tencent.estv.ves.manager.bean.ConfigKey;
import com.tencent.estv.ves.utils.ESTUtil;
import com.tencent.estv.ves.utils.FilePath;
import com.tencent.estv.ves.utils.L;

import java.io.File;

public class PluginFileFetcher extends FileFetcher {
    private static final String TAG = "vessdk_PluginFetcher";

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    boolean shouldUsePatch() {
        // Always false, so start compares versions and download moves the verified file straight
        // into place; the plugin patch branch in FileFetcher is never taken by this class.
        return false;
    }

    @Override
    String getUpdateCfg(boolean forceUseFull, long localVersion) {
        // Returned as-is; a null or empty value makes start report a CONFIG failure.
        String cfg = ESTUtil.getCfg(InitData.getInstance().authInfo, ConfigKey.PLUGIN_UPDATE_CFG);
        L.d(TAG, "getUpdateCfg plugin:" + cfg);
        return cfg;
    }

    @Override
    File localFile() {
        return FilePath.FILE_VES_PLUGIN;
    }

    @Override
    String fileName() {
        return "estvves-plugin.zip";
    }

    @Override
    String fromGameFilePath() {
        return InitData.getInstance().initParamBean.pluginPath;
    }

    @Override
    long getFileVersion(File localFile) {
        return ESTUtil.getPluginVersion(localFile);
    }
}
