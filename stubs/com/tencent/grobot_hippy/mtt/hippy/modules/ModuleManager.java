// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// the engine's native modules, by the names scripts call, and its script-side modules.
package com.tencent.grobot_hippy.mtt.hippy.modules;

import com.tencent.grobot_hippy.mtt.hippy.HippyAPIProvider;
import com.tencent.grobot_hippy.mtt.hippy.HippyEngineContext;
import com.tencent.grobot_hippy.mtt.hippy.annotation.HippyMethod;
import com.tencent.grobot_hippy.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.grobot_hippy.mtt.hippy.common.Provider;
import com.tencent.grobot_hippy.mtt.hippy.modules.javascriptmodules.HippyJavaScriptModule;
import com.tencent.grobot_hippy.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleManager {
    private final Map<String, Provider<? extends HippyNativeModuleBase>> providers = new HashMap<>();
    private final Map<String, HippyNativeModuleBase> modules = new HashMap<>();
    private final Map<Class<?>, Object> scriptModules = new HashMap<>();

    public ModuleManager(HippyEngineContext context, List<HippyAPIProvider> packages) {
        for (HippyAPIProvider apiProvider : packages) {
            for (Map.Entry<Class<? extends HippyNativeModuleBase>, Provider<? extends HippyNativeModuleBase>> entry
                    : apiProvider.getNativeModules(context).entrySet()) {
                providers.put(entry.getKey().getAnnotation(HippyNativeModule.class).name(), entry.getValue());
            }
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends HippyJavaScriptModule> T getJavaScriptModule(Class<T> cls) {
        try {
            Object module = scriptModules.get(cls);
            if (module == null) {
                // This stub creates the class itself through its public no-argument constructor
                // and keeps one instance per class, so calls on it stay in Java. Hippy instead
                // hands out a proxy that forwards each call to the script.
                module = cls.getConstructor().newInstance();
                scriptModules.put(cls, module);
            }
            return (T) module;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Calls a module's method as a script does: by the module's and the method's names. */
    public synchronized void callNativeMethod(String moduleName, String methodName, Object... args) throws Exception {
        HippyNativeModuleBase module = modules.get(moduleName);
        if (module == null) {
            module = providers.get(moduleName).get();
            modules.put(moduleName, module);
        }
        for (Method method : module.getClass().getMethods()) {
            HippyMethod annotation = method.getAnnotation(HippyMethod.class);
            if (annotation != null && annotation.name().equals(methodName)) {
                method.invoke(module, args);
                return;
            }
        }
        throw new NoSuchMethodException(moduleName + "." + methodName);
    }
}
