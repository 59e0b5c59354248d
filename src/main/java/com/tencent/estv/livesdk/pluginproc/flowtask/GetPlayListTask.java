/*
 * Fetches the play list as a raw JSON object and stores it in initData.playListInfo, calling
 * dispatcher.next() on success and dispatcher.error with the message on failure.
 */
package com.tencent.estv.livesdk.pluginproc.flowtask;

import android.content.Context;

import com.tencent.estv.host.flowTaskLib.FlowTask;
import com.tencent.estv.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.http.gson.JsonObject;
import com.tencent.estv.http.gson.reflect.TypeToken;
import com.tencent.estv.ves.httprequest.BaseResult;
import com.tencent.estv.livesdk.httprequest.GetPlayListRequest;
import com.tencent.estv.ves.httprequest.bean.BaseResp;
import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.estv.ves.utils.L;

/**
 * GetPlayListTask
 */
public class GetPlayListTask extends FlowTask<InitData> {

    private static final String TAG = "livesdk_GetPlayListTask";
    private final Context mContext;

    public GetPlayListTask(Context context) {
        mContext = context;
    }

    @Override
    public void process(final InitData initData, final FlowTaskDispatcher<InitData> dispatcher) {

        // The response is kept as an untyped JsonObject, so none of its fields are checked at this
        // step.
        new GetPlayListRequest<JsonObject>()
                .doRequest(new TypeToken<BaseResp<JsonObject>>() {
                }.getType(), new BaseResult<JsonObject>() {
                    @Override
                    public void onResult(JsonObject data) {//成功
                        L.d(TAG, "GetPlayList请求成功 : " + data.toString());
                        initData.playListInfo=data;
                        dispatcher.next();

                    }

                    @Override
                    public void onError(int code, String msg) {
                        // On failure, playListInfo is reset to null so no value from an earlier
                        // run is left behind. The request's message then becomes the flow error.
                        L.e(TAG, "GetAnchorBusList请求失败:" + code + ", msg = " + msg);
                        // 失败 清空请求的数据
                        initData.playListInfo=null;
                       dispatcher.error(msg);
                    }
                });
    }

}
