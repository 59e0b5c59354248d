/*
 * Gate in the init flow that continues only when the box_switch flag read from initData.authInfo
 * is on, and otherwise logs and reports an error.
 */
package com.tencent.estv.livesdk.pluginproc.flowtask;

import com.tencent.estv.host.flowTaskLib.FlowTask;
import com.tencent.estv.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.estv.livesdk.utils.ESTUtil;
import com.tencent.estv.ves.utils.L;

/**
 * boxSwitchTask
 * <p>
 * box_switch 开关控制
 */
public class BoxSwitchTask extends FlowTask<InitData> {

    private static final String TAG = "livesdk_TvSwitchTask";

    @Override
    public void process(InitData initData, FlowTaskDispatcher<InitData> dispatcher) {
        // authInfo must already be filled, as AuthRequestTask does, before this check runs.
        if (ESTUtil.getSwitch(initData.authInfo, "box_switch")) {
            dispatcher.next();
            return;
        }
        L.d(TAG, "method available, tv_switch is close");
        dispatcher.error("tv_switch is close");

    }
}
