/*
 * Registers XYRadarChart with Hippy under that name. The "config" string prop is posted to the
 * main thread and passed to the chart's setConfig there.
 */
package com.tencent.grobot.nb.component;

import android.content.Context;

import com.tencent.grobot.api.system.Threads;
import com.tencent.grobot_hippy.mtt.hippy.annotation.HippyController;
import com.tencent.grobot_hippy.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.HippyViewController;
import com.tencent.up.nb.core.utils.TLog;

@HippyController(name = "XYRadarChart")
public class XYRadarChatController extends HippyViewController<XYRadarChart> {
    @Override
    protected XYRadarChart createViewImpl(Context context) {
        return new XYRadarChart(context);
    }

    /**
     * Only writes a debug log.
     */
    protected void onManageChildComplete(XYWaver view) {
        TLog.d("XYRadarChatController", "onManageChildComplete");
    }

    @HippyControllerProps(name = "config", defaultType = "string")
    public void setConfig(XYRadarChart view, final String config) {
        // setConfig runs later on the main thread, where the view is drawn. The full config is
        // logged at error level before it is applied.
        Threads.mainThread().post(new Runnable() {
            @Override
            public void run() {
                TLog.e("XYRadarChart", "config = " + config);
                view.setConfig(config);
            }
        });

    }
}
