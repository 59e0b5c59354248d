/*
 * Reads a bundle directory's module_config.json into a ConfigBean and fills in the two entry file
 * names when the JSON leaves them blank. Whether vendor.android.js exists in the same directory
 * decides which default pair is used. Failures come back through errorCode instead of exceptions:
 * 1003 when the config text is empty, and 1002 when parsing throws. ResManager.checkResExists
 * treats 1003 as meaning there is no local resource.
 */
package com.tencent.up.nb.core.manager;

import android.text.TextUtils;

import com.tencent.grobot_hippy.mtt.hippy.utils.FileUtils;
import com.tencent.up.nb.core.utils.FileUtil;
import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONObject;

/**
 * 获取本地缓存的资源
 */
public class ResFileManager {
    private static final String TAG = "ResFileManager";

    /**
     * path is joined directly to file names, so it must end with a separator;
     * ResManager.getLocalResPath supplies one ending in "/". A new bean is returned on every path,
     * never null.
     */
    public static ConfigBean getConfig(String path) {
        ConfigBean configBean = new ConfigBean();

        String json = FileUtils.readFile(path + "module_config.json");
        // Checked before parsing, because it decides both entry defaults below.
        final boolean isNewHippyVersion = FileUtil.fileIsExists(path + "vendor.android.js");
        TLog.d(TAG, "getConfig, isNewHippyVersion=" + isNewHippyVersion);


        // A missing or empty config sets errorCode 1003 and leaves every other field unset.
        if (TextUtils.isEmpty(json)) {
            configBean.errorCode = 1003;
            return configBean;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            configBean.moduleId = jsonObject.optString("moduleId");
            configBean.version = jsonObject.optInt("version");
            configBean.title = jsonObject.optString("title");
            configBean.webUrl = jsonObject.optString("webUrl");
            configBean.expiredTime = jsonObject.optInt("expiredTime");
            configBean.miniSdkVersion = jsonObject.optInt("miniSdkVersion");
            configBean.secret = jsonObject.optString("secret");

            // Example: if baseEntry is absent and vendor.android.js exists, baseEntry becomes
            // vendor.android.js; if that file is absent, it becomes base.android.jsbundle.
            String baseEntry = jsonObject.optString("baseEntry");
            if (TextUtils.isEmpty(baseEntry)) {
                if (isNewHippyVersion) {
                    configBean.baseEntry = "vendor.android.js";
                } else {
                    configBean.baseEntry = "base.android.jsbundle";
                }
            } else {
                configBean.baseEntry = baseEntry;
            }

            String businessEntry = jsonObject.optString("businessEntry");
            if (TextUtils.isEmpty(businessEntry)) {
                if (isNewHippyVersion) {
                    configBean.businessEntry = "index.android.js";
                } else {
                    configBean.businessEntry = "index.android.jsbundle";
                }
            } else {
                configBean.businessEntry = businessEntry;
            }
        } catch (Exception e) {
            TLog.e(TAG, "getConfig " + e);
            configBean.errorCode = 1002;
        }

        return configBean;
    }
}
