/*
 * Copies the results gathered by earlier tasks from InitData into the PluginDataHolder singleton
 * for the plugin side. It also builds a CommonInfo holding the plugin and skin versions, the skin
 * path, the HTTP host and the environment IDs. It relies on PrepareTask having already set
 * BaseRequest.HTTP_HOST and data.envId. pluginZipFile, skinFilePath and localSwitch must be
 * non-null, because any exception reports an error and stops the flow instead of calling next.
 */
package com.tencent.estv.livesdk.pluginproc.flowtask;

import com.tencent.estv.host.flowTaskLib.FlowTask;
import com.tencent.estv.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.livesdk.httprequest.BaseRequest;
import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.estv.shadow.common.whitelist.CommonInfo;
import com.tencent.estv.shadow.common.whitelist.PluginDataHolder;
import com.tencent.tga.tlog.TLog;

public class InitPluginDataTask extends FlowTask<InitData> {
    private static final String TAG = "livesdk_InitPluginData";

    @Override
    public void process(InitData data, FlowTaskDispatcher<InitData> dispatcher) {
        try {
            TLog.i(TAG, "start InitPluginDataTask");
            TLog.i(TAG, "Final Plugin File:" + data.pluginZipFile.getPath());
            TLog.i(TAG, "Final Skin File:" + data.skinFilePath.getPath());

            PluginDataHolder pluginDataHolder = PluginDataHolder.getInstance();
            pluginDataHolder.initParam = data.initParamBean;
            pluginDataHolder.localSwitch = data.localSwitch;
            pluginDataHolder.authBean = data.authInfo;
            pluginDataHolder.appConfig = data.appConfig;
            pluginDataHolder.tabConfigBean = data.tabConfigBean;
            // popupWinCfg is null when GetPopupWinRequestTask's request failed, and then the
            // holder field is left untouched; otherwise the JSON is stored as a string.
            if (data.popupWinCfg != null) {
                pluginDataHolder.popupWinCfg = data.popupWinCfg.toString();
            }

            CommonInfo commonInfo = new CommonInfo();
            commonInfo.pluginVersion = String.valueOf(data.pluginVersion);
            commonInfo.skinVersion = String.valueOf(data.skinVersion);
            commonInfo.skinPath = data.skinFilePath.getPath();
            commonInfo.httpHost = BaseRequest.HTTP_HOST;
            commonInfo.envId = data.envId;
            commonInfo.devEnvId = data.localSwitch.devEnvId;
            pluginDataHolder.commonInfo = commonInfo;

            dispatcher.next();
        } catch (Exception e) {
            TLog.e(TAG, "InitPluginDataTask error", e);
            dispatcher.error("InitPluginDataTask error");
        }

    }
}
