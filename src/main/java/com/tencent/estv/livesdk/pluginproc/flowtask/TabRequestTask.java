/*
 * Runs one step of an InitData flow: it requests the tab configuration, stores it on the shared
 * InitData, and reports the result and elapsed time to Track under the tab-list event code. The
 * flow moves on with dispatcher.next() only when the response holds usable tabs. A request error,
 * or a lone product with no tabs, ends the flow with dispatcher.error().
 */
package com.tencent.estv.livesdk.pluginproc.flowtask;

import com.tencent.box.trackLite.Track;
import com.tencent.estv.host.flowTaskLib.FlowTask;
import com.tencent.estv.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.http.gson.reflect.TypeToken;
import com.tencent.estv.ves.httprequest.BaseResult;
import com.tencent.estv.livesdk.httprequest.TaskRequest;
import com.tencent.estv.ves.httprequest.bean.BaseResp;
import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.estv.livesdk.report.EventConstant;
import com.tencent.estv.shadow.common.whitelist.TabConfigBean;
import com.tencent.tga.tlog.TLog;

import java.util.Map;

/**
 * Tab 请求任务；
 */
public class TabRequestTask extends FlowTask<InitData> {
    private final static String TAG = "livesdk_TabRequestTask";

    @Override
    public void process(final InitData data, final FlowTaskDispatcher<InitData> dispatcher) {
        // Captured before the request so that both callbacks report the milliseconds elapsed since
        // the call started.
        final long startTime = System.currentTimeMillis();
        //启动请求
        TaskRequest taskRequest = new TaskRequest();
        taskRequest.doRequest(new TypeToken<BaseResp<TabConfigBean>>() {
        }.getType(), new BaseResult<TabConfigBean>() {
            @Override
            public void onResult(TabConfigBean tabConfigBean) {
                TLog.i(TAG, "tab request success, bean: " + tabConfigBean);
                // The bean is stored even when the result is then treated as a failure. Only a
                // list of exactly one product with an empty tab_list fails. One product with no
                // tabs calls error(), but two products with no tabs, or zero products, still call
                // next().
                data.tabConfigBean = tabConfigBean;
                //只有一个产品且其 tab 列表为空时视为失败
                if (tabConfigBean.product_tab_list.size() == 1 && tabConfigBean.product_tab_list.get(0).tab_list.isEmpty()) {
                    Map<String, String> map = Track.getInstance().buildAdditionParamsMap("1003", "" + (System.currentTimeMillis() - startTime), "1");
                    Track.getInstance().event(EventConstant.EventCode.BOX_TV_GET_TAB_LIST, map);
                    dispatcher.error("tab list is empty");
                } else {
                    Map<String, String> map = Track.getInstance().buildAdditionParamsMap(0 + "", "" + (System.currentTimeMillis() - startTime));
                    Track.getInstance().event(EventConstant.EventCode.BOX_TV_GET_TAB_LIST, map);
                    dispatcher.next();
                }
            }

            @Override
            public void onError(int i, String s) {
                TLog.e(TAG, "tab request failed, code: " + i + ", message: " + s);
                // The server error code fills the first parameter slot, where the success path
                // puts 0.
                Map<String, String> map = Track.getInstance().buildAdditionParamsMap(i + "", "" + (System.currentTimeMillis() - startTime), "2");
                Track.getInstance().event(EventConstant.EventCode.BOX_TV_GET_TAB_LIST, map);
                dispatcher.error("tab request failed, code: " + i + ", message: " + s);
            }
        });
    }
}
