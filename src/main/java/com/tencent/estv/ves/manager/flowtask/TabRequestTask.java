/*
 * Fetches the tab configuration and stores it in initData.tabConfigBean before the flow continues.
 * TaskRequest runs the request with a type token for BaseResp<TabConfigBean>. The callback either
 * validates the result and calls dispatcher.next() or reports an error. Each outcome sends a
 * box_tv_gettablist event with a result code and the elapsed milliseconds.
 */
package com.tencent.estv.ves.manager.flowtask;

import com.tencent.box.trackLite.Track;
import com.tencent.estv.ves.host.flowTaskLib.FlowTask;
import com.tencent.estv.ves.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.ves.host.flowTaskLib.FlowTaskResult;
import com.tencent.estv.ves.http.gson.reflect.TypeToken;
import com.tencent.estv.ves.httprequest.BaseResult;
import com.tencent.estv.ves.httprequest.TaskRequest;
import com.tencent.estv.ves.httprequest.bean.BaseResp;
import com.tencent.estv.ves.manager.InitData;
import com.tencent.estv.ves.shadow.common.TabConfigBean;
import com.tencent.estv.ves.utils.L;

import java.lang.reflect.Type;

public class TabRequestTask extends FlowTask<InitData> {
    private static final String TAG = "vessdk_TabRequestTask";

    @Override
    public void process(InitData initData, FlowTaskDispatcher<InitData> dispatcher) {
        final long start = System.currentTimeMillis();
        TaskRequest taskRequest = new TaskRequest<>();
        // The anonymous TypeToken subclass keeps the generic argument that erasure would otherwise
        // drop, so the parser can build BaseResp<TabConfigBean>.
        final java.lang.reflect.Type type = new TypeToken<BaseResp<TabConfigBean>>() {
        }.getType();
        taskRequest.doRequest(type, new BaseResult<TabConfigBean>() {
            @Override
            public void onResult(TabConfigBean result) {
                L.d(TAG, "task接口请求成功:" + result);
                // The result is stored before validation, so it stays in initData even when the
                // check below fails.
                initData.tabConfigBean = result;
                // 增加检验
                if(result.product_tab_list.size() == 1){
                    if(result.product_tab_list.get(0).tab_list.isEmpty()) {
                        Track.getInstance().event("box_tv_gettablist", Track.getInstance().buildAdditionParamsMap("1003","" + (System.currentTimeMillis()- start),"1"));
                        dispatcher.error(1003,"tab list is empty");
                        return;
                    }
                }

                Track.getInstance().event("box_tv_gettablist", Track.getInstance().buildAdditionParamsMap("0","" + (System.currentTimeMillis()- start)));
                dispatcher.next();
            }

            @Override
            public void onError(int i, String str) {
                L.e(TAG, "task请求失败:" + i);
                // Tracking receives the request's own error code, while the dispatcher gets
                // TAB_REQUEST_FAILED.
                Track.getInstance().event("box_tv_gettablist", Track.getInstance().buildAdditionParamsMap("" + i,"" + (System.currentTimeMillis()- start),"2"));
                dispatcher.error(FlowTaskResult.ErrCode.TAB_REQUEST_FAILED.getValue(), "task请求失败:" + i);
            }
        });
    }
}
