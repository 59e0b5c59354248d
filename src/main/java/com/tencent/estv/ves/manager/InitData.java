/*
 * Process-wide store for SDK init state: the init flow fills it in and request code reads it, for
 * example the init parameters, auth info and plugin version. setParams fills initParamBean and
 * localSwitch from a single JSON string whose init and local_switch keys hold nested JSON and
 * whose msdk_param key holds text. It also sets the global debug log flag.
 */
package com.tencent.estv.ves.manager;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.estv.ves.shadow.common.AuthBean;
import com.tencent.estv.ves.shadow.common.InitParamBean;
import com.tencent.estv.ves.shadow.common.LocalSwitchBean;
import com.tencent.estv.ves.shadow.common.TabConfigBean;
import com.tencent.estv.ves.utils.GsonUtils;
import com.tencent.estv.ves.utils.L;

import java.io.File;

import org.json.JSONObject;

public class InitData {
    private static final String TAG = "vessdk_InitData";
    public InitParamBean initParamBean;
    public String msdkParam;
    public int envId;
    /**
     * A value of 0 makes BaseRequest send its fixed fallback client version.
     */
    public long pluginVersion;
    public long skinVersion;
    public TabConfigBean tabConfigBean;
    public LocalSwitchBean localSwitch;
    public String appConfig;
    public File pluginZipFile;
    public File skinFilePath;
    public File libraryDir;
    /**
     * Once set, every BaseRequest sends its auth_token as a header.
     */
    public AuthBean authInfo;


    public static InitData getInstance() {
        return Holder.INSTANCE;
    }

    public void setParams(String params) {
        try {
            JSONObject params_json = new JSONObject(params);
            initParamBean = GsonUtils.fromJson(params_json.optString("init"), InitParamBean.class);
            initParamBean.msdkParams = params_json.optString("msdk_param");
            localSwitch = GsonUtils.fromJson(params_json.optString("local_switch"), LocalSwitchBean.class);
            // Debug logging turns on if either the local switch Debug flag is set or isDebug
            // equals "1".
            L.DEBUG = getInstance().localSwitch.Debug || TextUtils.equals("1", initParamBean.isDebug);
        } catch (Exception e) {
            Log.e(TAG, "setParams error:" + e.getMessage());
            // With no bean parsed there is nothing to log, so it stops. If the parse fails only
            // partway, the logging below still runs.
            if (initParamBean == null) {
                return;
            }
        }

        Log.i(TAG, "setParams openid:" + initParamBean.openId);

        Log.i(TAG, "setParams msdkParams:" + initParamBean.msdkParams);

        Log.i(TAG, "setParams ves_sdk_version:10190203320");
        Log.i(TAG, "setParams L.DEBUG:" + L.DEBUG);
    }

    private static class Holder {
        private static final InitData INSTANCE = new InitData();
    }
}
