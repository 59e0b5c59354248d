// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// the view controllers that the engine's providers register, by component name; a later
// provider's controller takes the name from an earlier one.
package com.tencent.grobot_hippy.mtt.hippy.uimanager;

import com.tencent.grobot_hippy.mtt.hippy.HippyAPIProvider;
import com.tencent.grobot_hippy.mtt.hippy.HippyEngineContext;
import com.tencent.grobot_hippy.mtt.hippy.annotation.HippyController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControllerManager {
    private final HippyEngineContext context;
    private final Map<String, HippyViewController> controllers = new HashMap<>();

    public ControllerManager(HippyEngineContext context, List<HippyAPIProvider> providers) {
        this.context = context;
        for (HippyAPIProvider provider : providers) {
            for (Class<? extends HippyViewController> cls : provider.getControllers()) {
                try {
                    controllers.put(cls.getAnnotation(HippyController.class).name(), cls.getConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException(cls.getName(), e);
                }
            }
        }
    }

    public HippyEngineContext getContext() {
        return context;
    }

    HippyViewController get(String className) {
        HippyViewController controller = controllers.get(className);
        if (controller == null) {
            throw new IllegalArgumentException("no controller for " + className);
        }
        return controller;
    }
}
