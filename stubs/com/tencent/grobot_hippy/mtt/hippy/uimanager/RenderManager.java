// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// builds the views that the script asks for. createNode, updateNode and dispatchUIFunction are
// the script's calls: each view comes from its component's controller, takes its props through
// the controller's @HippyControllerProps setters and goes into its parent (or the root view).
package com.tencent.grobot_hippy.mtt.hippy.uimanager;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.grobot_hippy.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.grobot_hippy.renderer.node.RenderNode;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

@SuppressWarnings("unchecked")
public class RenderManager {
    private static final Map<View, RenderNode> NODES = Collections.synchronizedMap(new WeakHashMap<>());
    private final ControllerManager controllerManager;
    private final SparseArray<RenderNode> nodes = new SparseArray<>();

    public RenderManager(ControllerManager controllerManager) {
        this.controllerManager = controllerManager;
    }

    public static RenderNode getRenderNode(View view) {
        return NODES.get(view);
    }

    public View createNode(int id, int pid, String className, Map<String, Object> props) throws Exception {
        HippyViewController controller = controllerManager.get(className);
        RenderNode parent = nodes.get(pid);
        ViewGroup parentView = parent != null ? (ViewGroup) parent.getHostView() : controllerManager.getContext().getRootView();
        Context context = parentView != null ? parentView.getContext() : controllerManager.getContext().getParams().context;
        RenderNode node = controller.createRenderNode(id, pid, new HashMap<>(props), className, controllerManager, false);
        View view = controller.createViewImpl(context);
        node.setHostView(view);
        NODES.put(view, node);
        nodes.put(id, node);
        applyProps(controller, view, props);
        if (parentView != null) {
            parentView.addView(view);
        }
        node.batchComplete();
        controller.onBatchComplete(view);
        return view;
    }

    public void updateNode(int id, Map<String, Object> props) throws Exception {
        RenderNode node = nodes.get(id);
        HippyViewController controller = controllerManager.get(node.getClassName());
        node.getProps().putAll(props);
        applyProps(controller, node.getHostView(), props);
        node.batchComplete();
        controller.onBatchComplete(node.getHostView());
    }

    public void dispatchUIFunction(int id, String functionName, List<Object> params) {
        RenderNode node = nodes.get(id);
        controllerManager.get(node.getClassName()).dispatchFunction(node.getHostView(), functionName, params);
    }

    private static void applyProps(HippyViewController controller, View view, Map<String, Object> props) throws Exception {
        for (Method method : controller.getClass().getMethods()) {
            HippyControllerProps prop = method.getAnnotation(HippyControllerProps.class);
            if (prop == null || !props.containsKey(prop.name())) {
                continue;
            }
            // The value goes to the setter as it is, null included, and the annotation's default
            // values are never read. Hippy's own prop update puts the declared default in place of
            // a null value.
            Object value = props.get(prop.name());
            Class<?> type = method.getParameterTypes()[1];
            if (value instanceof Number) {
                Number number = (Number) value;
                if (type == int.class) {
                    value = number.intValue();
                } else if (type == long.class) {
                    value = number.longValue();
                } else if (type == float.class) {
                    value = number.floatValue();
                } else if (type == double.class) {
                    value = number.doubleValue();
                }
            }
            method.invoke(controller, view, value);
        }
    }
}
