/*
 * Handles plugin entry requests by routing on a numeric fromId to a preload, an activity start or
 * a method call. Each handler reads its parameters from a Bundle on the calling thread and does
 * the work on a single-thread executor. Because that executor runs jobs one at a time in
 * submission order, a preload submitted first installs the plugin that a later activity start
 * reuses through the shared mInstalledPlugin field.
 */
package com.tencent.estv.ves.host.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.estv.shadow.core.manager.installplugin.InstalledPlugin;
import com.tencent.estv.shadow.dynamic.host.EnterCallback;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EsTvPluginManager extends FastPluginManager {

    private InstalledPlugin mInstalledPlugin;
    /**
     * With one worker thread, install, preload and start jobs never overlap, and mInstalledPlugin
     * is written only from this thread.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private Context mCurrentContext;


    public EsTvPluginManager(Context hostContext) {
        super(hostContext);
        mCurrentContext = hostContext;
    }

    /**
     * Hands the class name, method name, parameter string and part key to callMethod on the worker
     * thread; the callback is not invoked here.
     */
    private void onCallMethod(Context context, Bundle bundle, final EnterCallback callback) {
        final String className = bundle.getString("KEY_CLASSNAME");
        final String method = bundle.getString("KEY_METHOD");
        final String params = bundle.getString("KEY_PARAMS");
        final String partKey = bundle.getString("KEY_PLUGIN_PART_KEY");
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                callMethod(partKey, className, method, params);
            }
        });
    }

    private void onPreload(Context context, Bundle bundle, final EnterCallback callback) {
        final String pluginZipPath = bundle.getString("PLUGIN_ZIP_PATH");
        final String partKey = bundle.getString("KEY_PLUGIN_PART_KEY");
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The plugin is installed again on every preload, and the field keeps the
                    // newest result.
                    mInstalledPlugin = installPlugin(pluginZipPath, null, true);
                    preloadPlugin(mInstalledPlugin, partKey);
                    if (callback != null) {
                        callback.onEnterComplete();
                        // onEnterComplete comes first, then onLoadComplete with a map holding the
                        // preloaded part's libraryDir under the key "libraryDir".
                        callback.onLoadComplete(new HashMap<String, Object>() {
                            {
                                put("libraryDir", mInstalledPlugin.getPlugin(partKey).libraryDir);
                            }
                        });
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
        final String pluginZipPath = bundle.getString("PLUGIN_ZIP_PATH");
        final String partKey = bundle.getString("KEY_PLUGIN_PART_KEY");
        final String className = bundle.getString("KEY_ACTIVITY_CLASSNAME");
        // Checked before scheduling, so a missing activity class name throws on the caller's
        // thread instead of reaching the callback.
        if (className == null) {
            throw new NullPointerException("className == null");
        }

        final Bundle extras = bundle.getBundle("KEY_EXTRAS");
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Installs only when no earlier preload or start has set the field.
                    if (mInstalledPlugin == null) {
                        mInstalledPlugin = installPlugin(pluginZipPath, null, true);
                    }

                    Intent pluginIntent = new Intent();

                    // The component pairs the host context's package name with the plugin activity
                    // class name taken from the bundle.
                    pluginIntent.setClassName(context.getPackageName(), className);

                    if (extras != null) {
                        // replaceExtras drops anything already on the intent and copies in the
                        // given bundle's extras.
                        pluginIntent.replaceExtras(extras);
                    }
                    startPluginActivity(mInstalledPlugin, partKey, pluginIntent);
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
    public void enter(Context context, long fromId, Bundle bundle, EnterCallback callback) {
        if (fromId == 1000) {
            onPreload(context, bundle, callback);
        } else if (fromId == 1002) {
            onStartActivity(context, bundle, callback);
        } else if (fromId == 1003) {
            onCallMethod(context, bundle, callback);
        } else {
            // Any other id throws on the caller's thread; for example, fromId 1001 is rejected.
            throw new IllegalArgumentException("不认识的fromId==" + fromId);
        }
    }

    @Override
    protected String getPluginProcessServiceName(String partKey) {
        // Only the part key "shadow-app" is accepted; any other part key throws instead of
        // returning a service name.
        if (!"shadow-app".equals(partKey)) {
            throw new IllegalArgumentException("unexpected plugin load request: " + partKey);
        }
        return "com.tencent.estv.ves.services.PluginService";
    }

    @Override
    protected String getName() {
        return "estv";
    }
}
