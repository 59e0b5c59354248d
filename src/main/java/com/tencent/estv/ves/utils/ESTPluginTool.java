/*
 * Resolves where the SDK's local config file, plugin archive and skin live, then derives startup
 * settings from them. readLocalSwitch first calls checkCfg, which probes content URIs under the
 * host app's own file provider and writes the chosen locations into static fields of
 * SettingConstants. The config read that follows depends on that order. The config text is parsed
 * into a LocalSwitchBean, with a default bean using the release environment on any failure, and it
 * also sets the global L.DEBUG flag. initHttpEnv then turns that bean plus the init parameters
 * into an Environment and stores its host in BaseRequest.HTTP_HOST.
 */
package com.tencent.estv.ves.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.estv.ves.Environment;
import com.tencent.estv.ves.SettingConstants;
import com.tencent.estv.ves.httprequest.BaseRequest;
import com.tencent.estv.ves.shadow.common.InitParamBean;
import com.tencent.estv.ves.shadow.common.LocalSwitchBean;

import java.io.InputStream;

import org.json.JSONObject;

/*
    ESTPluginTool
    插件辅助工具类
 */

public class ESTPluginTool {
    private static final String TAG = "vessdk_ESTPluginTool";

    /**
     * Each of the three locations is chosen on its own: the host package's provider path wins when
     * it can be opened, otherwise a fixed provider path is used. Results go into static fields, so
     * later readers see whatever the last call chose.
     */
    private static void checkCfg(Context context) {
        String pkgName = context.getPackageName();
        String testCfg = "content://" + pkgName + ".fileprovider/cfg/cfg.txt";
        String testPlugin = "content://" + pkgName + ".fileprovider/plugin/estvves-plugin.zip";
        String testSkin = "content://" + pkgName + ".fileprovider/plugin/estv.skin";

        if (doesFileExist(context.getContentResolver(), Uri.parse(testCfg))) {
            SettingConstants.CFG = testCfg;
        } else {
            SettingConstants.CFG = "content://com.tencent.estvdemo.cross.fileprovider/cfg/cfg.txt";
        }

        if (doesFileExist(context.getContentResolver(), Uri.parse(testPlugin))) {
            SettingConstants.PLUGIN = testPlugin;
        } else {
            SettingConstants.PLUGIN = "content://com.tencent.estvdemo.cross.fileprovider/plugin/estvves-plugin.zip";
        }

        if (doesFileExist(context.getContentResolver(), Uri.parse(testSkin))) {
            SettingConstants.SKIN = testSkin;
        } else {
            SettingConstants.SKIN = "content://com.tencent.estvdemo.cross.fileprovider/plugin/est.skin";
        }
    }

    /**
     * A URI counts as existing when the resolver opens a non-null stream for it; any exception,
     * such as a missing file or unknown provider, yields false. The stream is closed in finally,
     * and a close failure is only logged, so it never changes the answer.
     */
    private static boolean doesFileExist(ContentResolver cr, Uri uri) {
        InputStream inputStream = null;
        try {
            inputStream = cr.openInputStream(uri);
            return inputStream != null; // 如果能打开，文件存在
        } catch (Exception e) {
            return false; // 文件不存在
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error closing InputStream: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Precedence from lowest to highest: release by default, test when initParam.isDebug is
     * exactly "1", then the local switch's own environment ID when localSwitch.Debug is true. For
     * example, isDebug "1" with Debug false gives test, while Debug true overrides both. Both
     * arguments must be non-null, and the chosen environment's ID is returned.
     */
    public static int initHttpEnv(LocalSwitchBean localSwitch, InitParamBean initParam) {

        // 默认是正式环境
        Environment httpEnv = Environment.getEnv(Environment.RELEASE.ID);


        String isDebug = initParam.isDebug;
        if (isDebug != null && TextUtils.equals("1", isDebug)) {
            httpEnv = Environment.getEnv(Environment.TEST.ID);
        }

        if (localSwitch.Debug) {
            httpEnv = Environment.getEnv(localSwitch.environment);
        }

        // Stored in a static field, so every request built after this call uses the chosen host.
        BaseRequest.HTTP_HOST = httpEnv.getHttpIP();
        Log.w(TAG, "init Env:" + httpEnv + ", httpIp:" + BaseRequest.HTTP_HOST);
        return httpEnv.ID;
    }

    private static LocalSwitchBean newDefaultSwitch() {
        LocalSwitchBean switchBean = new LocalSwitchBean();
        switchBean.environment = Environment.RELEASE.ID;
        return switchBean;
    }

    public static LocalSwitchBean readLocalSwitch(Context context, String initJson) {
        LocalSwitchBean localSwitch;
        Log.d(TAG, "start initSwitch");
        // With a null context no file is read and L.DEBUG is left as it was; the default bean is
        // returned at once.
        if (context == null) {
            localSwitch = newDefaultSwitch();
            return localSwitch;
        }

        // Must run before the parse below, because it sets SettingConstants.CFG, which the URI is
        // built from.
        checkCfg(context);

        try {
            Uri uri = Uri.parse(SettingConstants.CFG);
            ContentResolver resolver = context.getContentResolver(); // 获取 ContentResolver

            InputStream inputStream = resolver.openInputStream(uri); // 获取输入流
            String switchJson = FileUtils.readInputStream2String(inputStream);
            Log.d(TAG, "local switch: " + switchJson);

            // An empty config file is treated like a missing one and yields the default bean
            // rather than a parse attempt.
            if (StringUtils.isNullOrEmpty(switchJson)) {
                localSwitch = newDefaultSwitch();
            } else {
                localSwitch = GsonUtils.fromJson(switchJson, LocalSwitchBean.class);
            }
            Log.i(TAG,"readLocalSwitch success!");
        } catch (Exception e) {
            localSwitch = newDefaultSwitch();
            Log.e(TAG, "initSwitch error:" + e.getMessage());
        }

        try {
            // Debug logging turns on if either the local switch or the init JSON asks for it. A
            // null or malformed initJson throws here and leaves L.DEBUG at its earlier value,
            // while the switch bean is still returned.
            L.DEBUG = localSwitch.Debug || TextUtils.equals("1" , GsonUtils.fromJson(initJson, InitParamBean.class).isDebug);
            Log.d(TAG, "readLocalSwitch init L.DEBUG:" + L.DEBUG);
        } catch (Exception e) {
            Log.e(TAG, "readLocalSwitch init L.DEBUG error:" + e.getMessage());
        }

        Log.d(TAG, "readLocalSwitch finish switchBean:" + localSwitch);
        return localSwitch;
    }

    /**
     * Logs the bean and returns the same instance unchanged.
     */
    public static LocalSwitchBean readLocalSwitchBeanInFile(LocalSwitchBean localSwitchBean) {
        L.d(TAG, "return = " + localSwitchBean.toString());
        return localSwitchBean;
    }


    //替换本地配置的debug类小区配置
    private static LocalSwitchBean replaceDebugConfigToLocal(String debugConfigStr, LocalSwitchBean localSwitchBean) {
        // Only keys whose value is true overwrite the bean, and environment only when it is
        // present and not -1, so a false in debugConfigStr never clears a field already set. The
        // isVesPluginLocalUpdate key feeds both isPluginLocalUpdate and isVesPluginLocalUpdate.
        // The bean is changed in place and also returned; invalid JSON leaves it untouched.
        try {
            L.d(TAG, "replaceDebugConfigToLocal : " + debugConfigStr);
            JSONObject debugJson = new JSONObject(debugConfigStr);
            if (debugJson.optBoolean("Debug")) {
                localSwitchBean.Debug = debugJson.optBoolean("Debug");
            }
            if (debugJson.optBoolean("isUseTestIP")) {
                localSwitchBean.isUseTestIP = debugJson.optBoolean("isUseTestIP");
            }
            if (debugJson.optBoolean("isVesPluginLocalUpdate")) {
                localSwitchBean.isPluginLocalUpdate = debugJson.optBoolean("isVesPluginLocalUpdate");
            }
            if (debugJson.optBoolean("isVesPluginLocalUpdate")) {
                localSwitchBean.isVesPluginLocalUpdate = debugJson.optBoolean("isVesPluginLocalUpdate");
            }
            // -1 is the fallback for an absent key, so "environment": 2 sets 2 while a missing key
            // keeps the bean's value.
            if (debugJson.optInt("environment", -1) != -1) {
                localSwitchBean.environment = debugJson.optInt("environment");
            }
        } catch (Exception e) {
            L.e(TAG, "parseDebugConfig error : " + e.getMessage());
        }
        return localSwitchBean;
    }

}
