/*
 * Sends the auth request for the init flow and, on success, stores the returned AuthBean in
 * initData.authInfo, saves the refresh token and picks an API host at random. On failure it ends
 * the flow with an error. Both outcomes send a box_tv_auth tracking event carrying the time
 * elapsed since process started.
 */
package com.tencent.estv.livesdk.pluginproc.flowtask;

import android.content.Context;

import com.tencent.box.trackLite.Track;
import com.tencent.estv.host.flowTaskLib.FlowTask;
import com.tencent.estv.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.http.gson.reflect.TypeToken;
import com.tencent.estv.livesdk.httprequest.AuthRequest;
import com.tencent.estv.livesdk.httprequest.BaseRequest;
import com.tencent.estv.ves.httprequest.BaseResult;
import com.tencent.estv.ves.httprequest.bean.BaseResp;
import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.estv.livesdk.utils.SPUtils;
import com.tencent.estv.ves.utils.StringUtils;
import com.tencent.estv.shadow.common.whitelist.AuthBean;
import com.tencent.tga.tlog.TLog;

import java.util.Random;

/**
 * AuthRequestTask
 */
public class AuthRequestTask extends FlowTask<InitData> {

    private static final String TAG = "livesdk_AuthReqTask";
    /**
     * Used both to build the request and to save the refresh token through SPUtils.
     */
    private final Context context;

    public AuthRequestTask(Context context) {
        this.context = context;
    }


    @Override
    public void process(final InitData initData, final FlowTaskDispatcher<InitData> dispatcher) {

        // Taken before the request is built, so the tracked duration covers the whole round trip
        // to whichever callback fires.
        long opStartTimestamp = System.currentTimeMillis();
        new AuthRequest<AuthBean>(initData, context)
                .doRequest(new TypeToken<BaseResp<AuthBean>>() {
                }.getType(), new BaseResult<AuthBean>() {
                    @Override
                    public void onResult(AuthBean data) {
                        TLog.i(TAG, "auth request success");
                        //save refresh_token
                        initData.authInfo = data;

                        // The gate checks auth_token, but the value written under the
                        // refresh_token key is data.refresh_token. A null data skips the save, but
                        // authInfo has already been set to null.
                        if (null != data && StringUtils.isNotEmpty(data.auth_token)) {
                            SPUtils.SPSaveString(context, "refresh_token", data.refresh_token);
                        }

                        // Picks one host uniformly at random from api_ap_list and writes it into
                        // the static BaseRequest.HTTP_HOST field, shared by every user of that
                        // class. For a list of 3, nextInt(3) gives 0, 1 or 2. An empty or missing
                        // list leaves the host unchanged.
                        if (data != null && data.api_ap_list != null && data.api_ap_list.length > 0) {
                            Random random = new Random();
                            int i = random.nextInt(data.api_ap_list.length);
                            TLog.i(TAG, "onResult, index: " + i + ", length: " + data.api_ap_list.length);
                            BaseRequest.HTTP_HOST = data.api_ap_list[i];
                        }
                        // The success event sends code "0" and the elapsed milliseconds as a
                        // string, so a request that took 250 ms sends "250".
                        Track.getInstance().event("box_tv_auth",
                                Track.getInstance().buildAdditionParamsMap("0", System.currentTimeMillis() - opStartTimestamp + ""));
                        // Called even when data is null, so the flow continues without auth info
                        // in that case.
                        dispatcher.next();
                    }

                    @Override
                    public void onError(int code, String msg) {
                        TLog.e(TAG, "auth request failed, error code: " + code + ", message: " + msg);
                        // The failure event carries the error code, the elapsed milliseconds and
                        // an extra "2" field.
                        Track.getInstance().event("box_tv_auth", Track.getInstance().buildAdditionParamsMap(code + "", System.currentTimeMillis() - opStartTimestamp + "",
                                "2"));
                        dispatcher.error("auth请求失败:" + code);
                    }
                });
    }
}
