package com.tencent.estv.host;

import android.content.Context;

import com.tencent.estv.shadow.dynamic.host.PluginManager;
import com.tencent.estv.shadow.manager.EsTvPluginManager;

/**
 * 名称: PluginManagerWrap
 * <p>
 * 描述: Shadow插件引擎管理代理 (the livesdk side's plugin manager; the first caller's context builds
 * it)
 */
public class PluginManagerWrap {

    private static PluginManager INSTANCE;

    public static PluginManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new EsTvPluginManager(context);
        }
        return INSTANCE;
    }
}
