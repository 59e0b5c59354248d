package com.tencent.estv.host;

import android.content.Context;
import android.os.Bundle;

import com.tencent.estv.shadow.common.Constant;
import com.tencent.estv.shadow.common.whitelist.PluginDataHolder;

import java.io.File;

/**
 * 名称: Shadow
 * <p>
 * 描述: 对Shadow对外提供的接口能力封装 (the livesdk side's)
 */
public class Shadow {

    /**
     * Starts the plugin's activity in the plugin process that the preload chose: its own unless
     * the local switch says the same process. Launch errors are not reported to the caller.
     */
    public static void startActivity(Context context, File zipFile, String activityClassName, Bundle extras) {
        Bundle bundle = new Bundle();
        bundle.putString(Constant.KEY_PLUGIN_ZIP_PATH, zipFile.getAbsolutePath());
        bundle.putString(Constant.KEY_PLUGIN_PART_KEY, Constant.PART_KEY_PLUGIN_MAIN_APP);
        bundle.putString(Constant.KEY_ACTIVITY_CLASSNAME, activityClassName);
        bundle.putBoolean(Constant.KEY_MULTI_PROCESS, !PluginDataHolder.getInstance().localSwitch.isSameProcess);
        if (extras != null) {
            bundle.putBundle(Constant.KEY_EXTRAS, extras);
        }
        PluginManagerWrap.getInstance(context).enter(context, Constant.FROM_ID_START_ACTIVITY, bundle, null);
    }
}
