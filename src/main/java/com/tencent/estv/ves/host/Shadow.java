/*
 * Each method packs its arguments into a Bundle tagged with the "shadow-app" part key and hands
 * it, with a fixed numeric code, to the single manager from PluginManagerWrap. callMethod names a
 * plugin class, method and params; preload points at a plugin zip; startActivity names an activity
 * inside a zip.
 */
package com.tencent.estv.ves.host;

import android.content.Context;
import android.os.Bundle;

import com.tencent.estv.shadow.dynamic.host.EnterCallback;

import java.io.File;

/**
 * 名称: Shadow
 * <p>
 * 描述: 对Shadow对外提供的接口能力封装
 */
public class Shadow {

    /**
     * 调用shadow插件类的方法
     *
     * @param context       上下文
     * @param classname     插件类名
     * @param method        方法名
     * @param params        参数
     * @param enterCallback 回调
     */
    public static void callMethod(Context context,
                                  final String classname,
                                  final String method,
                                  final String params,
                                  final EnterCallback enterCallback) {
        Bundle extras = new Bundle();
        extras.putString("KEY_PARAMS", params);
        extras.putString("KEY_METHOD", method);
        extras.putString("KEY_CLASSNAME", classname);
        extras.putString("KEY_PLUGIN_PART_KEY", "shadow-app");

        // The manager is built from the first context passed to any of these methods.
        PluginManagerWrap.getInstance(context).enter(context,
                1003L,
                extras,
                enterCallback);
    }

    public static void preload(Context context,
                               String zipFilePath,
                               EnterCallback callback){
        Bundle extras = new Bundle();
        extras.putString("PLUGIN_ZIP_PATH", zipFilePath);
        extras.putString("KEY_PLUGIN_PART_KEY", "shadow-app");
        PluginManagerWrap.getInstance(context).enter(context,
                1000L,
                extras,
                callback);
    }

    public static void startActivity(Context context,
                                     File zipFile,
                                     String activityClassName,
                                     Bundle extras){

        Bundle mBundle = new Bundle();
        mBundle.putString("PLUGIN_ZIP_PATH", zipFile.getAbsolutePath());
        mBundle.putString("KEY_PLUGIN_PART_KEY", "shadow-app");
        mBundle.putString("KEY_ACTIVITY_CLASSNAME", activityClassName);
        // Caller extras are nested whole under KEY_EXTRAS rather than merged, and are left out
        // when null. No EnterCallback is passed, so the caller learns nothing of the outcome.
        if (null != extras) {
            mBundle.putBundle("KEY_EXTRAS", extras);
        }

        PluginManagerWrap.getInstance(context).enter(context,
                1002L,
                mBundle,
                null);

    }
}
