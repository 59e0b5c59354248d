/*
 * Starts plugins through a two-action entry point: enter picks preload or activity launch from
 * fromId and reads plugin path, part key, multi-process flag and extras from the bundle. Both
 * actions queue work on one background thread, which installs the plugin zip and then preloads it
 * or starts an activity in it, reporting to the callback. The installed plugin is kept in a field
 * shared by both actions, so a launch queued after a preload reuses that install.
 * getPluginProcessServiceName maps the part key and process flag to the host service class that
 * runs the plugin.
 */
package com.tencent.estv.shadow.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.estv.shadow.core.manager.installplugin.InstalledPlugin;
import com.tencent.estv.shadow.dynamic.host.EnterCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EsTvPluginManager extends FastPluginManager {

    private Context mCurrentContext;

    /**
     * A single thread runs queued install, preload and launch tasks one at a time in submission
     * order, off the caller's thread, so tasks never overlap on mInstalledPlugin.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Read and written only inside executor tasks, so it always reflects the most recently
     * completed install.
     */
    private InstalledPlugin mInstalledPlugin;

    public EsTvPluginManager(Context context) {
        super(context);
        mCurrentContext = context;
    }

    @Override
    public void enter(Context context, long fromId, Bundle bundle, EnterCallback callback) {
        // 1000 selects preload and 1002 selects activity launch; any other value throws on the
        // caller's thread before anything is queued.
        if (fromId == 1000L) {
            onPreload(context, bundle, callback);
        } else if(fromId == 1002L){
            onStartActivity(context, bundle, callback);
        }else{
            throw new IllegalArgumentException("不认识的fromId==" + fromId);
        }
    }

    private void onPreload(Context context, Bundle bundle, final EnterCallback callback) {
        String pluginZipPath = bundle.getString("PLUGIN_ZIP_PATH");
        final String partKey = bundle.getString("KEY_PLUGIN_PART_KEY");
        // Bundle.getBoolean gives false for a missing key, so an absent flag selects the
        // in-process service.
        final Boolean multiProcess = bundle.getBoolean("KEY_MULTI_PROCESS");
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each preload installs again and overwrites the shared plugin, so a later
                    // launch uses the newest preload.
                    mInstalledPlugin = installPlugin(pluginZipPath, null, true);
                    preloadPlugin(mInstalledPlugin, partKey, multiProcess);
                    // The callback runs on the executor thread, not the thread that called enter.
                    if (callback != null) {
                        callback.onEnterComplete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onEnterError("preload error:" + e.getMessage());
                    }
                }
            }
        });
    }

    private void onStartActivity(final Context context, Bundle bundle, final EnterCallback callback) {
        String pluginZipPath = bundle.getString("PLUGIN_ZIP_PATH");
        final String partKey = bundle.getString("KEY_PLUGIN_PART_KEY");
        final String className = bundle.getString("KEY_ACTIVITY_CLASSNAME");
        final Boolean multiProcess = bundle.getBoolean("KEY_MULTI_PROCESS");
        // Checked before queuing, so a missing class name throws to the caller instead of reaching
        // onEnterError.
        if (className == null) {
            throw new NullPointerException("className == null");
        }
        final Bundle extras = bundle.getBundle("KEY_EXTRAS");

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Installs only when no earlier task has; once set, this bundle's zip path is
                    // not used.
                    if (mInstalledPlugin == null) {
                        mInstalledPlugin = installPlugin(pluginZipPath, null, true);
                    }

                    Intent pluginIntent = new Intent();
                    // The component pairs the host's package name with the plugin's activity class
                    // name.
                    pluginIntent.setClassName(context.getPackageName(), className);

                    if (extras != null) {
                        // replaceExtras swaps in the supplied bundle as the intent's entire
                        // extras.
                        pluginIntent.replaceExtras(extras);
                    }

                    startPluginActivity(mInstalledPlugin, partKey, pluginIntent, multiProcess);

                    if (callback != null) {
                        callback.onEnterComplete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onEnterError("onStartActivity error:" + e.getMessage());
                    }
                }
            }
        });
    }

    @Override
    protected String getName() {
        return "estv-dynamic-manager";
    }

    @Override
    protected String getPluginProcessServiceName(String partKey, Boolean multiProcess) {
        // Only part key "shadow-app" is accepted: with multiProcess true it returns
        // PluginProcessPPS, with false PluginInProcessPPS; any other key throws.
        if ("shadow-app".equals(partKey)) {
            if (multiProcess) {
                return "com.tencent.estv.host.PluginProcessPPS";
            } else {
                return "com.tencent.estv.host.PluginInProcessPPS";
            }
        } else {
            throw new IllegalArgumentException("unexpected plugin load request: " + partKey);
        }
    }
}
