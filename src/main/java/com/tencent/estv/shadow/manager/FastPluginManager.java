package com.tencent.estv.shadow.manager;

import android.content.Context;
import android.content.Intent;

import com.tencent.estv.shadow.core.manager.installplugin.InstalledPlugin;

/**
 * 名称: FastPluginManager
 * <p>
 * 描述: 插件管理器, the livesdk side's form of the ves side's: the plugin's process service is chosen
 * per request, in the plugin's own process (multiProcess) or in the caller's.
 */
public abstract class FastPluginManager extends com.tencent.estv.ves.host.manager.FastPluginManager {

    /**
     * The choice of the request in hand; the subclass runs one request at a time.
     */
    private Boolean mMultiProcess = true;

    public FastPluginManager(Context context) {
        super(context);
    }

    protected abstract String getPluginProcessServiceName(String partKey, Boolean multiProcess);

    @Override
    protected String getPluginProcessServiceName(String partKey) {
        return getPluginProcessServiceName(partKey, mMultiProcess);
    }

    public void preloadPlugin(InstalledPlugin installedPlugin, String partKey, Boolean multiProcess) {
        mMultiProcess = multiProcess;
        preloadPlugin(installedPlugin, partKey);
    }

    public void startPluginActivity(InstalledPlugin installedPlugin, String partKey, Intent pluginIntent, Boolean multiProcess) {
        mMultiProcess = multiProcess;
        startPluginActivity(installedPlugin, partKey, pluginIntent);
    }
}
