// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// an event that a view sends to the script.
package com.tencent.grobot_hippy.mtt.hippy.uimanager;

import android.view.View;

import com.tencent.grobot_hippy.mtt.hippy.modules.javascriptmodules.EventDispatcher;
import com.tencent.grobot_hippy.renderer.node.RenderNode;

public class HippyViewEvent {
    private final String eventName;

    public HippyViewEvent(String eventName) {
        this.eventName = eventName;
    }

    public void send(View view, Object params) {
        RenderNode node = RenderManager.getRenderNode(view);
        if (node != null) {
            node.getControllerManager().getContext().getModuleManager().getJavaScriptModule(EventDispatcher.class)
                    .receiveUIComponentEvent(node.getId(), eventName, params);
        }
    }
}
