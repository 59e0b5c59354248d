// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// one engine's modules, views and settings.
package com.tencent.grobot_hippy.mtt.hippy;

import android.view.ViewGroup;

import com.tencent.grobot_hippy.mtt.hippy.common.HippyMap;
import com.tencent.grobot_hippy.mtt.hippy.modules.ModuleManager;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.ControllerManager;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.RenderManager;

public class HippyEngineContext {
    final HippyEngine.EngineInitParams params;
    private final ModuleManager moduleManager;
    private final RenderManager renderManager;
    ViewGroup root;
    HippyMap jsParams;

    HippyEngineContext(HippyEngine.EngineInitParams params) {
        this.params = params;
        this.moduleManager = new ModuleManager(this, params.providers);
        this.renderManager = new RenderManager(new ControllerManager(this, params.providers));
    }

    public HippyEngine.EngineInitParams getParams() {
        return params;
    }

    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    public RenderManager getRenderManager() {
        return renderManager;
    }

    /** The loaded module's root view, into which the script's views go. */
    public ViewGroup getRootView() {
        return root;
    }

    /** The parameters that the module was loaded with. */
    public HippyMap getJsParams() {
        return jsParams;
    }
}
