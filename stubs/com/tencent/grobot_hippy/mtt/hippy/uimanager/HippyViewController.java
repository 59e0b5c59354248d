// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// creates one component type's views and render nodes; its @HippyControllerProps setters take
// the props, and dispatchFunction the functions that the script calls on a view.
package com.tencent.grobot_hippy.mtt.hippy.uimanager;

import android.content.Context;
import android.view.View;

import com.tencent.grobot_hippy.mtt.hippy.common.HippyArray;
import com.tencent.grobot_hippy.renderer.node.RenderNode;

import java.util.List;
import java.util.Map;

public abstract class HippyViewController<T extends View> {
    protected abstract View createViewImpl(Context context);

    protected RenderNode createRenderNode(int id, int pid, Map<String, Object> props, String className,
                                          ControllerManager controllerManager, boolean isLazy) {
        return new RenderNode(id, pid, props, className, controllerManager, isLazy);
    }

    public void dispatchFunction(T view, String functionName, HippyArray params) {
    }

    public void dispatchFunction(T view, String functionName, List params) {
        HippyArray array = new HippyArray();
        for (Object param : params) {
            array.pushObject(param);
        }
        dispatchFunction(view, functionName, array);
    }

    public void onBatchComplete(T view) {
    }

    protected boolean handleGestureBySelf() {
        return false;
    }
}
