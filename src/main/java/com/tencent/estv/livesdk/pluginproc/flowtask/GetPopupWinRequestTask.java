/*
 * Fetches the popup-window configuration for the init flow and stores it on the shared InitData
 * before the next task runs. The adult type is parsed from the init parameters and sent together
 * with the locally stored adult-limit value and the open ID. Both the success and the error
 * callback call dispatcher.next(), so a failed request never stops the flow. A failure only leaves
 * data.popupWinCfg unset, and InitPluginDataTask checks that field for null.
 */
package com.tencent.estv.livesdk.pluginproc.flowtask;

import android.content.Context;

import com.tencent.estv.host.flowTaskLib.FlowTask;
import com.tencent.estv.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.http.gson.JsonObject;
import com.tencent.estv.http.gson.reflect.TypeToken;
import com.tencent.estv.ves.httprequest.BaseResult;
import com.tencent.estv.livesdk.httprequest.GetPopupWinCfgRequest;
import com.tencent.estv.ves.httprequest.bean.BaseResp;
import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.estv.livesdk.utils.SPUtils;
import com.tencent.tga.tlog.TLog;

public class GetPopupWinRequestTask extends FlowTask<InitData> {
    private static final String TAG = "livesdk_GetPopupTask";

    private final Context mContext;

    public GetPopupWinRequestTask(Context context) {
        mContext = context;
    }

    @Override
    public void process(final InitData data, final FlowTaskDispatcher<InitData> dispatcher) {
        // Stays 0 when adultType is null or not a number, because parseInt then throws and the
        // exception is swallowed; for example "2" gives 2 and "" gives 0.
        int adultType = 0;
        try {
            adultType = Integer.parseInt(InitData.getInstance().initParamBean.adultType);
        } catch (Exception e) {
        }
        GetPopupWinCfgRequest<JsonObject> getPopWinCfgRequest =
                new GetPopupWinCfgRequest<>(adultType, SPUtils.SPGetAdultLimit(mContext),
                        InitData.getInstance().initParamBean.openId);
        // The anonymous TypeToken subclass captures the full generic type BaseResp<JsonObject> so
        // the response can be parsed into it, while onResult receives only the inner JsonObject.
        getPopWinCfgRequest.doRequest(new TypeToken<BaseResp<JsonObject>>() {
        }.getType(), new BaseResult<JsonObject>() {

            @Override
            public void onResult(JsonObject result) {
                TLog.i(TAG, "GetPopupWin request success");
                data.popupWinCfg = result;
                dispatcher.next();
            }

            @Override
            public void onError(int code, String message) {
                TLog.i(TAG, "GetPopupWin request failed, code: " + code
                        + ", message: " + message);
                dispatcher.next();
            }
        });
    }
}
