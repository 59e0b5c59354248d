/*
 * Process-wide data shared by the init flow and the executor. setParams fills initParamBean and
 * localSwitch from the host's JSON and then sets up logging. The executor reads the other public
 * fields and hands this same instance to FlowTaskExecutor for the init and play-list flows.
 */
package com.tencent.estv.livesdk.pluginproc;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.estv.http.gson.JsonObject;
import com.tencent.estv.ves.utils.GsonUtils;
import com.tencent.estv.ves.utils.L;
import com.tencent.estv.ves.utils.StringUtils;
import com.tencent.estv.shadow.common.whitelist.AuthBean;
import com.tencent.estv.shadow.common.whitelist.InitParamBean;
import com.tencent.estv.shadow.common.whitelist.LocalSwitchBean;
import com.tencent.estv.shadow.common.whitelist.TabConfigBean;
import com.tencent.tga.tlog.TLog;

import java.io.File;

import org.json.JSONObject;

/**
 * 数据域
 */
public class InitData {

    private static final String TAG = "livesdk_InitData";
    public AuthBean authInfo; //鉴权信息
    public InitParamBean initParamBean; //json 转bean
    public String appConfig;
    public LocalSwitchBean localSwitch;
    public File skinFilePath;
    public File pluginZipFile;
    public long pluginVersion; //主pluginVersion
    public long skinVersion; //皮肤version
    public int envId;
    public TabConfigBean tabConfigBean;
    public JsonObject playListInfo; //直播间列表拉流边界查询接口返回
    public JsonObject popupWinCfg; //弹窗配置

    public static InitData getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final InitData INSTANCE = new InitData();
    }

    /**
     * Turns on file logging under the app's files dir in livesdklog and applies the debug flag to
     * both TLog and L; it is skipped when context is null.
     */
    private void initXLog(Context context) {
        if(context == null){
            Log.e(TAG,"initXLog fail. because context is null");
            return;
        }
        TLog.enableFileAppender(true, context.getFilesDir() + "/livesdklog");
        boolean enableDebug = enableDebug();
        TLog.enableDebug(enableDebug);
        L.DEBUG = enableDebug;
        TLog.i(TAG, "initXLog enableDebug:" + enableDebug);
    }

    /**
     * Debug is on when the init params carry isDebug "1" or, failing that, when the local switch
     * Debug is true; a null bean counts as off.
     */
    public boolean enableDebug() {
        if (initParamBean != null && TextUtils.equals("1", initParamBean.isDebug)) {
            return true;
        }
        return localSwitch != null && localSwitch.Debug;
    }

    /**
     * Expects JSON holding an "init" object string, "msdk_param" and "local_switch". A parse
     * failure is only logged and fields assigned before it keep their new values, so initParamBean
     * can be replaced while localSwitch keeps the previous one.
     */
    public void setParams(Context context, String params) {
        try {
            JSONObject object = new JSONObject(params);
            initParamBean = GsonUtils.fromJson(object.optString("init"), InitParamBean.class);

            initParamBean.msdkParams = object.optString("msdk_param");
            // The host sends nickName base64-encoded; model is URL-encoded for later use.
            initParamBean.nickName = StringUtils.base64Decode(initParamBean.nickName);
            initParamBean.model = StringUtils.urlEncode(initParamBean.model);

            localSwitch = GsonUtils.fromJson(object.optString("local_switch"), LocalSwitchBean.class);
        } catch (Exception e) {
            Log.e(TAG, "setParams error:" + e.getMessage());
        }
        if (initParamBean != null) {
            Log.d(TAG, "setParams openId:" + initParamBean.openId);
            Log.d(TAG, "setParams msdkParams:" + initParamBean.msdkParams);
        }
        Log.d(TAG, "setParams livesdk.version:10190203320");
        // Logging is set up after parsing because enableDebug reads the freshly parsed beans.
        initXLog(context);
    }
}
