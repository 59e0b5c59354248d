/*
 * Static helpers that read switches and settings from the InitData singleton and auth config, read
 * version fields from JSON files pulled out of plugin and skin archives, and keep a popup cooldown
 * in shared preferences. Switch values count as on only when they equal 1. The version readers
 * extract into FilePath.DIR_TMP, so FilePath must be initialized before they run.
 */
package com.tencent.estv.livesdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.tencent.estv.http.gson.JsonArray;
import com.tencent.estv.http.gson.JsonObject;
import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.estv.shadow.common.whitelist.AuthBean;
import com.tencent.estv.shadow.common.whitelist.TabConfigBean;
import com.tencent.estv.ves.utils.FileUtils;
import com.tencent.estv.ves.utils.L;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESTUtil {

    private static final String TAG = "livesdk_ESTUtil";

    /**
     * Sentinel that getPluginVersion returns when the archive or its config cannot be read.
     */
    public static int VERSION_UNKNOWN = -1;

    /**
     * Example: 1 is open; 0, -1 and 2 are all closed.
     */
    public static boolean isOpen(int switchStatus) {
        return switchStatus == 1;
    }

    /**
     * Joins two sources: product names from the product_list array in appConfig, and switch states
     * from tabConfigBean. The output keeps tab-list order and holds only entries whose
     * product_switch is 1. Example: product_list with A named "Live", plus tabs A(1), B(1) and
     * C(0), gives A with "Live" and B with a null name.
     */
    public static JsonArray getAvailableProductList() {
        Map<String, String> productIdNameMap = new HashMap<>();
        try {
            JSONObject appConfigJson = new JSONObject(InitData.getInstance().appConfig);
            JSONArray productList = appConfigJson.getJSONArray("product_list");
            for (int i = 0; i < productList.length(); i++) {
                JSONObject jsonObject = productList.getJSONObject(i);
                productIdNameMap.put(jsonObject.getString("product_id"), jsonObject.getString("product_name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TabConfigBean tabConfigBean = InitData.getInstance().tabConfigBean;

        JsonArray productListArray = new JsonArray();
        if (tabConfigBean.product_tab_list != null && !tabConfigBean.product_tab_list.isEmpty()) {
            for (TabConfigBean.EntryTab entryTab : tabConfigBean.product_tab_list) {
                if (entryTab.product_switch == 1) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("product_id", entryTab.product_id);
                    // Ids that product_list does not contain get a null name rather than being
                    // dropped.
                    jsonObject.addProperty("product_name", productIdNameMap.get(entryTab.product_id));
                    productListArray.add(jsonObject);
                }
            }
        }

        return productListArray;
    }

    /**
     * Returns false for a null bean, a null config map or a missing key. Otherwise the value goes
     * through getIntVal, so "1" and "01" are on, while "true" or "abc" parse to 0 and are off.
     */
    public static boolean getSwitch(AuthBean authBean, String key) {
        boolean result = false;
        if (authBean != null && authBean.config_key != null) {
            if (authBean.config_key.containsKey(key)) {
                int val = getIntVal(authBean.config_key.get(key));
                result = val == 1;
            }
        }
        return result;
    }

    /**
     * Only the first tab entry with a matching product_id decides, and later duplicates are
     * ignored; an unknown or empty id gives false.
     */
    public static boolean getSwitch(TabConfigBean tabConfigBean, String productId) {
        boolean result = false;
        if (tabConfigBean != null && (tabConfigBean.product_tab_list != null) && !TextUtils.isEmpty(productId)) {
            for (TabConfigBean.EntryTab entryTab : tabConfigBean.product_tab_list) {
                if (productId.equals(entryTab.product_id)) {
                    result = entryTab.product_switch == 1;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Null, empty and unparsable strings all map to 0, which the switch readers treat as off; a
     * parse error is only printed.
     */
    public static int getIntVal(String intStr) {
        int val = 0;
        if (TextUtils.isEmpty(intStr)) {
            return val;
        }
        try {
            val = Integer.parseInt(intStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    /**
     * Returns null both when the key is absent and when it maps to null, so callers cannot tell
     * the two cases apart.
     */
    public static String getCfg(AuthBean authBean, String key) {
        String result = null;
        if (authBean != null && authBean.config_key != null) {
            if (authBean.config_key.containsKey(key)) {
                result = authBean.config_key.get(key);
            }
        }
        return result;
    }

    /**
     * Posts to the main looper, so it can be called from any thread; nothing is shown unless the
     * local Debug switch is on.
     */
    public static void debugToast(final Context context, final String msg) {
        if (InitData.getInstance().localSwitch.Debug) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Extracts config.json from the archive into DIR_TMP and reads its version field as a long. A
     * missing entry, an unreadable file, bad JSON or an absent field all give VERSION_UNKNOWN.
     */
    public static long getPluginVersion(File apk) {
        long version = VERSION_UNKNOWN;
        try {
            FileUtils.copyFileFormZip(apk, FilePath.PLUGIN_CONFIG, FilePath.DIR_TMP);
            String content = FileUtils.readFile2String(new File(FilePath.DIR_TMP, FilePath.PLUGIN_CONFIG), "UTF-8");
            JSONObject jsonObject = new JSONObject(content);
            version = jsonObject.optLong("version", (long) VERSION_UNKNOWN);
        } catch (Exception e) {
            L.d(TAG, "getPluginVersion VERSION_UNKNOWN:" + e.getMessage());
        }
        return version;
    }

    /**
     * Uses the same extraction as getPluginVersion but reads app_config.json, and takes the
     * build_time field as the version; a failure or an absent field gives -1.
     */
    public static long getSkinVersion(File apk) {
        long version = VERSION_UNKNOWN;
        try {
            FileUtils.copyFileFormZip(apk, FilePath.PLUGIN_SKIN_CONFIG, FilePath.DIR_TMP);
            String content = FileUtils.readFile2String(new File(FilePath.DIR_TMP, FilePath.PLUGIN_SKIN_CONFIG), "UTF-8");
            JSONObject jsonObject = new JSONObject(content);
            version = jsonObject.optLong("build_time", -1);
        } catch (Exception e) {
            L.d(TAG, "getSkinVersion VERSION_UNKNOWN:" + e.getMessage());
        }
        return version;
    }

    /**
     * Returns true while the popup is still cooling down and leaves the stored time unchanged. A
     * false return saves now as the new last-popup time, so each call that says "not cooling down"
     * also starts the next cooldown.
     */
    public static boolean inPopupWinCD(Context context) {
        String popupWinCd = getCfg(InitData.getInstance().authInfo, "popup_win_cd");
        long defaultCD = 2 * 60 * 60; //秒
        long cd;
        try {
            // popup_win_cd is in seconds; a missing or non-numeric value throws here and falls
            // back to 7200 seconds.
            cd = Long.parseLong(popupWinCd);
        } catch (Exception e) {
            cd = defaultCD;
        }
        long lastPopupWinAt = SPUtils.SPGetLong(context, SPUtils.POPUP_WIN_AT);
        long now = System.currentTimeMillis();

        // Example: cd 3600 gives a 3,600,000 ms window, so a last popup at T and now at
        // T+1,000,000 ms fall inside it and return true. With cd 0, only zero or negative elapsed
        // time blocks.
        if (now - lastPopupWinAt <= (cd * 1000)) {
            // popupWinCd 秒内，不再弹窗
            debugToast(context, "弹窗CD中");
            return true;
        }
        SPUtils.SPSaveLong(context, SPUtils.POPUP_WIN_AT, now);
        return false;
    }
}
