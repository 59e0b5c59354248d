/*
 * Builds the local switch settings from a text file served by a content provider, and sets the
 * global L.DEBUG flag from those settings and the host's init data.
 */
package com.tencent.estv.livesdk.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.estv.ves.Environment;
import com.tencent.estv.shadow.common.whitelist.InitParamBean;
import com.tencent.estv.shadow.common.whitelist.LocalSwitchBean;
import com.tencent.estv.ves.utils.FileUtils;
import com.tencent.estv.ves.utils.GsonUtils;
import com.tencent.estv.ves.utils.L;
import com.tencent.estv.ves.utils.StringUtils;

public class ESTPluginTool {

    private static final String TAG = "livesdk_ESTPluginTool";

    /**
     * An empty file, or any exception while opening, reading or parsing it, yields
     * newDefaultSwitch(); nonempty content is returned as GsonUtils parses it.
     */
    public static LocalSwitchBean readLocalSwitch(Context context, String initData) {
        Log.d(TAG, "start initSwitch");

        LocalSwitchBean localSwitchBean;
        try {
            //获取配置文件
            Uri uri = Uri.parse("content://com.tencent.estvdemo.cross.fileprovider/cfg/cfg.txt");
            String content = FileUtils.readInputStream2String(context.getContentResolver().openInputStream(uri));

            if (StringUtils.isNullOrEmpty(content)) {
                localSwitchBean = newDefaultSwitch();
            } else {
                localSwitchBean = GsonUtils.fromJson(content, LocalSwitchBean.class);
            }
            Log.d(TAG, "readLocalSwitch success, config: " + localSwitchBean);
        } catch (Exception e) {
            localSwitchBean = newDefaultSwitch();
            Log.e(TAG, "initSwitch error: " + e.getMessage());
        }

        //读取输入参数，设置调试开关
        try {
            // If parsing initData or reading either flag throws, the error is only logged and
            // L.DEBUG keeps its previous value. Example: Debug false in the file and isDebug "1"
            // in initData give L.DEBUG true.
            InitParamBean initParamBean = GsonUtils.fromJson(initData, InitParamBean.class);
            L.DEBUG = localSwitchBean.Debug || TextUtils.equals("1", initParamBean.isDebug);
            Log.w(TAG, "readLocalSwitch init L.DEBUG:" + L.DEBUG);
        } catch (Exception e) {
            Log.e(TAG, "readLocalSwitch init L.DEBUG error:" + e.getMessage());
        }

        return localSwitchBean;
    }

    /**
     * The default bean sets only environment to the release ID; every other field keeps the value
     * LocalSwitchBean's constructor gives it.
     */
    private static LocalSwitchBean newDefaultSwitch() {
        LocalSwitchBean defaultBean = new LocalSwitchBean();
        defaultBean.environment = Environment.RELEASE.ID;
        return defaultBean;
    }
}
