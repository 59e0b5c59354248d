// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// one view's node: its id, props, host view and layout.
package com.tencent.grobot_hippy.renderer.node;

import android.view.View;

import com.tencent.grobot_hippy.mtt.hippy.uimanager.ControllerManager;
import com.tencent.grobot_hippy.renderer.component.Component;

import java.util.HashMap;
import java.util.Map;

public class RenderNode {
    private final int id;
    private final String className;
    private final Map<String, Object> props;
    private final ControllerManager controllerManager;
    private final Component component = new Component();
    private View hostView;

    public RenderNode(int id, int rootId, Map<String, Object> props, String className,
                      ControllerManager controllerManager, boolean isLazy) {
        this.id = id;
        this.className = className;
        this.props = props != null ? props : new HashMap<>();
        this.controllerManager = controllerManager;
    }

    public int getId() {
        return id;
    }

    public String getClassName() {
        return className;
    }

    public Map<String, Object> getProps() {
        return props;
    }

    public Component getComponent() {
        return component;
    }

    public ControllerManager getControllerManager() {
        return controllerManager;
    }

    public View getHostView() {
        return hostView;
    }

    public void setHostView(View hostView) {
        this.hostView = hostView;
    }

    /** The end of a batch of changes to this node. */
    public void batchComplete() {
    }
}
