/*
 * Holds one lazily created EsTvPluginManager. The context of the first getInstance call builds it,
 * and later contexts are ignored.
 */
package com.tencent.estv.ves.host;

import android.content.Context;

import com.tencent.estv.shadow.dynamic.host.PluginManager;
import com.tencent.estv.ves.host.manager.EsTvPluginManager;

/**
 * 名称: PluginManagerWrap
 * <p>
 * 描述: Shadow插件引擎管理代理
 */
public class PluginManagerWrap {

    private static PluginManager INSTANCE;

    public static PluginManager getInstance(Context context){
        if(INSTANCE == null){
            INSTANCE = new EsTvPluginManager(context);
        }
        return INSTANCE;
    }
}
