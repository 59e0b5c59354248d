/*
 * Registers the project's Hippy extensions with the engine. The replacement Image view controller
 * goes in as a view controller, and JsCommonCoreModule goes in as a native module built for the
 * given engine context. No JavaScript modules are registered.
 */
package com.tencent.up.nb.core.hippyext;

import com.tencent.grobot_hippy.mtt.hippy.HippyAPIProvider;
import com.tencent.grobot_hippy.mtt.hippy.HippyEngineContext;
import com.tencent.grobot_hippy.mtt.hippy.common.Provider;
import com.tencent.grobot_hippy.mtt.hippy.modules.javascriptmodules.HippyJavaScriptModule;
import com.tencent.grobot_hippy.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.HippyViewController;
import com.tencent.up.nb.core.hippyext.module.JsCommonCoreModule;
import com.tencent.up.nb.core.hippyext.view.HippyImageViewControllerEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtendPackages implements HippyAPIProvider {

    @Override
    public List<Class<? extends HippyViewController>> getControllers() {
        // A new list is built on each call, so callers can change it without affecting later
        // calls.
        List<Class<? extends HippyViewController>> controllers = new ArrayList<>();
        controllers.add(HippyImageViewControllerEx.class);
        return controllers;
    }

    @Override
    public Map<Class<? extends HippyNativeModuleBase>, Provider<? extends HippyNativeModuleBase>> getNativeModules(final HippyEngineContext context) {
        Map<Class<? extends HippyNativeModuleBase>, Provider<? extends HippyNativeModuleBase>> modules = new HashMap<>();
        // The provider captures the engine context. Each call to get() creates a fresh
        // JsCommonCoreModule bound to that context.
        modules.put(JsCommonCoreModule.class, new Provider<HippyNativeModuleBase>() {
            @Override
            public HippyNativeModuleBase get() {
                return new JsCommonCoreModule(context);
            }
        });
        return modules;
    }

    @Override
    public List<Class<? extends HippyJavaScriptModule>> getJavaScriptModules() {
        // Returns null rather than a list, so this provider declares no JavaScript modules.
        return null;
    }
}
