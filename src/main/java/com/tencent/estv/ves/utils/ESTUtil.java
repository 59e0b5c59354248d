/*
 * Small helpers shared across the SDK: a toast shown only in debug mode, tolerant integer parsing,
 * lookups in AuthBean's config_key map, and reading version numbers out of plugin and skin
 * archives. The version readers extract a JSON file from the archive into FilePath.DIR_TMP and
 * read it back, so FilePath.init or initTmp must have run first.
 */
package com.tencent.estv.ves.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.tencent.estv.ves.manager.InitData;
import com.tencent.estv.ves.shadow.common.AuthBean;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/*
    ESTUtil
    工具类
 */

public class ESTUtil {
    private static final String TAG = "vessdk_ESTUtil";

    /**
     * Sentinel the version readers return when no version can be read; it matches the -1 fallback
     * they pass to optLong.
     */
    public static int VERSION_UNKNOWN = -1;

    /**
     * Shows nothing unless InitData's local switch exists with Debug on and the context is an
     * Activity or Application. The toast is posted to the main looper, so callers on any thread
     * can use it.
     */
    public static void debugToast(final Context context, final String msg) {
        if (InitData.getInstance().localSwitch == null
                || !InitData.getInstance().localSwitch.Debug
                || !(context instanceof Activity || context instanceof Application)) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns 0 for null, empty or non-numeric input: "12" gives 12 while "1a" gives 0, so a
     * stored 0 and a parse failure look the same to callers.
     */
    public static int getIntVal(String val) {
        int result = 0;
        if (TextUtils.isEmpty(val)) return result;
        try {
            result = Integer.parseInt(val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getCfg(AuthBean authBean, String key) {
        String result = null;
        if (authBean != null) {
            Map<String, String> config_key = authBean.config_key;
            if (config_key != null) {
                result = config_key.get(key);
            }
        }
        return result;
    }

    /**
     * A switch is on only when its value parses to exactly 1; a missing key, "0", "2" or a
     * non-number all read as off.
     */
    public static boolean getSwitch(AuthBean authBean, String key) {
        boolean result = false;
        if (authBean != null) {
            Map<String, String> config_key = authBean.config_key;
            if (config_key != null && config_key.containsKey(key)) {
                int status = ESTUtil.getIntVal(config_key.get(key));
                L.d(TAG, "switch = " + key + ", status = " + status);
                if (status == 1) result = true;
            }
        }
        return result;
    }

    /**
     * Overwrites any earlier config.json in DIR_TMP. A missing entry, unreadable file, bad JSON or
     * missing version key all give -1.
     */
    public static long getPluginVersion(File file) {
        long version = VERSION_UNKNOWN;
        try {
            FileUtils.copyFileFormZip(file, FilePath.PLUGIN_CONFIG, FilePath.DIR_TMP);
            String configStr = FileUtils.readFile2String(new File(FilePath.DIR_TMP, FilePath.PLUGIN_CONFIG), "UTF-8");
            JSONObject jsonObject = new JSONObject(configStr);
            version = jsonObject.optLong("version", -1);
        } catch (Exception e) {
            L.d(TAG, "getPluginVersion VERSION_UNKNOWN:" + e.getMessage());
        }
        return version;
    }

    /**
     * Same flow as getPluginVersion, but the skin's version is the build_time field of
     * app_config.json.
     */
    public static long getSkinVersion(File file) {
        long version = VERSION_UNKNOWN;
        try {
            FileUtils.copyFileFormZip(file, FilePath.PLUGIN_SKIN_CONFIG, FilePath.DIR_TMP);
            String skinStr = FileUtils.readFile2String(new File(FilePath.DIR_TMP, FilePath.PLUGIN_SKIN_CONFIG), "UTF-8");
            JSONObject jsonObject = new JSONObject(skinStr);
            version = jsonObject.optLong("build_time", -1);
        } catch (Exception e) {
            L.d(TAG, "getSkinVersion VERSION_UNKNOWN:" + e.getMessage());
        }
        return version;
    }

}
