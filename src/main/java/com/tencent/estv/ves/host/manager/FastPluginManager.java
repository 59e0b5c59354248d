package com.tencent.estv.ves.host.manager;

import android.content.Context;
import android.content.Intent;

import com.tencent.estv.shadow.core.manager.installplugin.InstalledPlugin;
import com.tencent.estv.shadow.dynamic.host.PluginManager;
import com.tencent.estv.ves.utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * 名称: FastPluginManager
 * <p>
 * 描述: 插件管理器。Installs a plugin zip and sends what the host asks of the plugin (load a
 * part, start one of its activities, call one of its methods) to the plugin's process service,
 * whose name the subclass gives per part key.
 */
public abstract class FastPluginManager implements PluginManager {

    public static final String ACTION_LOAD = "com.tencent.estv.shadow.LOAD_PLUGIN";
    public static final String ACTION_START_ACTIVITY = "com.tencent.estv.shadow.START_ACTIVITY";
    public static final String ACTION_CALL_METHOD = "com.tencent.estv.shadow.CALL_METHOD";

    protected final Context mHostContext;

    public FastPluginManager(Context context) {
        mHostContext = context.getApplicationContext();
    }

    /**
     * 管理器名称, the folder its plugins are installed in
     */
    protected abstract String getName();

    protected abstract String getPluginProcessServiceName(String partKey);

    /**
     * Unpacks the zip into this manager's folder, one folder a zip content (by its SHA-256 when no
     * hash is given). Its config.json lists the parts ("plugins": partKey and apkName). There is
     * no dex to optimise, so odex changes nothing.
     */
    public InstalledPlugin installPlugin(String zip, String hash, boolean odex) throws Exception {
        String key = hash != null ? hash : FileUtils.getFileHash256ToString(new File(zip));
        File dir = new File(mHostContext.getFilesDir(), "ShadowPluginManager/" + getName() + "/" + key);
        FileUtils.unZip(zip, dir.getPath());
        JSONObject config = new JSONObject(FileUtils.readFile2String(new File(dir, "config.json"), "UTF-8"));
        JSONArray plugins = config.getJSONArray("plugins");
        InstalledPlugin installed = new InstalledPlugin();
        for (int i = 0; i < plugins.length(); i++) {
            JSONObject plugin = plugins.getJSONObject(i);
            String partKey = plugin.getString("partKey");
            installed.parts.put(partKey, new InstalledPlugin.Part(new File(dir, plugin.getString("apkName")),
                    new File(dir, "lib/" + partKey)));
        }
        return installed;
    }

    public void preloadPlugin(InstalledPlugin installedPlugin, String partKey) {
        InstalledPlugin.Part part = part(installedPlugin, partKey);
        part.libraryDir.mkdirs();
        toPluginProcess(getPluginProcessServiceName(partKey), new Intent(ACTION_LOAD)
                .putExtra("partKey", partKey).putExtra("pluginFile", part.pluginFile.getPath()));
    }

    public void startPluginActivity(InstalledPlugin installedPlugin, String partKey, Intent pluginIntent) {
        part(installedPlugin, partKey);
        toPluginProcess(getPluginProcessServiceName(partKey), new Intent(ACTION_START_ACTIVITY)
                .putExtra("partKey", partKey).putExtra("pluginIntent", pluginIntent));
    }

    public void callMethod(String partKey, String className, String method, String params) {
        toPluginProcess(getPluginProcessServiceName(partKey), new Intent(ACTION_CALL_METHOD)
                .putExtra("partKey", partKey).putExtra("className", className)
                .putExtra("method", method).putExtra("params", params));
    }

    protected InstalledPlugin.Part part(InstalledPlugin installedPlugin, String partKey) {
        InstalledPlugin.Part part = installedPlugin.getPlugin(partKey);
        if (part == null) {
            throw new IllegalArgumentException("plugin has no part " + partKey);
        }
        return part;
    }

    protected void toPluginProcess(String serviceName, Intent request) {
        mHostContext.startService(request.setClassName(mHostContext.getPackageName(), serviceName));
    }
}
