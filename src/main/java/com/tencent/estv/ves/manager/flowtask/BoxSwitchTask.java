/*
 * Gate in the init flow that continues only when the "box_switch" flag in the auth result is on,
 * and otherwise ends the flow with AUTH_SWITCH_CLOSED. It reads initData.authInfo, which
 * AuthRequestTask fills, so it must run after that task.
 */
package com.tencent.estv.ves.manager.flowtask;

import com.tencent.estv.ves.host.flowTaskLib.FlowTask;
import com.tencent.estv.ves.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.ves.host.flowTaskLib.FlowTaskResult;
import com.tencent.estv.ves.manager.InitData;
import com.tencent.estv.ves.utils.ESTUtil;
import com.tencent.estv.ves.utils.L;

public class BoxSwitchTask extends FlowTask<InitData>
{
  private static final String TAG = "vessdk_TvSwitchTask";

  @Override
  public void process(InitData initData, FlowTaskDispatcher<InitData> dispatcher)
  {
    boolean isOpen = ESTUtil.getSwitch(initData.authInfo, "box_switch");
    if (isOpen)
    {
      dispatcher.next();
    } else
    {
      L.d(TAG, "method available, tv_switch is close");
      dispatcher.error(FlowTaskResult.ErrCode.AUTH_SWITCH_CLOSED.getValue(), "tv_switch is close");
    }

  }
}
