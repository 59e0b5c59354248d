// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy).
// There is no script VM: the engine checks that the core and module bundles can be read, reports
// to the listeners the SDK passes (on the main thread, as the engine does), and hosts the view
// controllers and native modules that the providers register. A caller plays the script's part
// through getEngineContext(): it creates views with props, calls their functions and native
// module methods, and reads the events sent to the script.
package com.tencent.grobot_hippy.mtt.hippy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.grobot_hippy.mtt.hippy.adapter.HippyLogAdapter;
import com.tencent.grobot_hippy.mtt.hippy.adapter.exception.HippyExceptionHandlerAdapter;
import com.tencent.grobot_hippy.mtt.hippy.adapter.font.DefaultFontScaleAdapter;
import com.tencent.grobot_hippy.mtt.hippy.common.Callback;
import com.tencent.grobot_hippy.mtt.hippy.common.HippyJsException;
import com.tencent.grobot_hippy.mtt.hippy.common.HippyMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HippyEngine {
    public enum EngineInitStatus { STATUS_OK, STATUS_ERR_RUN_BUNDLE }

    public enum ModuleLoadStatus { STATUS_OK }

    public interface EngineListener {
        void onInitialized(EngineInitStatus statusCode, String msg);
    }

    public interface ModuleListener {
        void onLoadCompleted(ModuleLoadStatus statusCode, String msg);

        boolean onJsException(HippyJsException exception);

        void onFirstViewAdded();

        void onFirstContentfulPaint();
    }

    public interface BackPressHandler {
        void handleBackPress();
    }

    public static class EngineInitParams {
        public Context context;
        public HippyLogAdapter logAdapter;
        public DefaultFontScaleAdapter fontScaleAdapter;
        public boolean debugMode;
        public boolean enableLog;
        public String coreJSAssetsPath;
        public String coreJSFilePath;
        public HippyExceptionHandlerAdapter exceptionHandler;
        public List<HippyAPIProvider> providers = new ArrayList<>();
    }

    public static class ModuleLoadParams {
        public Context context;
        public String componentName;
        public String jsFilePath;
        public HippyMap jsParams;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final EngineInitParams params;
    private final HippyEngineContext engineContext;

    private HippyEngine(EngineInitParams params) {
        this.params = params;
        this.engineContext = new HippyEngineContext(params);
    }

    public static HippyEngine create(EngineInitParams params) {
        return new HippyEngine(params);
    }

    public HippyEngineContext getEngineContext() {
        return engineContext;
    }

    public void initEngine(EngineListener listener) {
        boolean found = params.coreJSFilePath != null && new File(params.coreJSFilePath).isFile();
        if (!found && params.coreJSAssetsPath != null) {
            try {
                params.context.getAssets().open(params.coreJSAssetsPath).close();
                found = true;
            } catch (IOException ignored) {
            }
        }
        log("initEngine, core bundle found: " + found);
        EngineInitStatus status = found ? EngineInitStatus.STATUS_OK : EngineInitStatus.STATUS_ERR_RUN_BUNDLE;
        String msg = found ? "" : "no core bundle: " + params.coreJSFilePath + " or assets " + params.coreJSAssetsPath;
        main.post(() -> listener.onInitialized(status, msg));
    }

    /** The root view of the module; its views come from the render manager. */
    public ViewGroup loadModule(ModuleLoadParams loadParams, ModuleListener listener) {
        FrameLayout root = new FrameLayout(loadParams.context);
        engineContext.root = root;
        engineContext.jsParams = loadParams.jsParams;
        boolean found = loadParams.jsFilePath != null && new File(loadParams.jsFilePath).isFile();
        log("loadModule " + loadParams.componentName + ", bundle found: " + found);
        main.post(() -> {
            if (found) {
                listener.onLoadCompleted(ModuleLoadStatus.STATUS_OK, "");
                return;
            }
            HippyJsException error = new HippyJsException("cannot run " + loadParams.jsFilePath, "");
            listener.onJsException(error);
            if (params.exceptionHandler != null) {
                params.exceptionHandler.handleJsException(error);
            }
        });
        return root;
    }

    public void destroyModule(ViewGroup rootView, Callback<Boolean> callback) {
        engineContext.root = null;
        callback.callback(true, null);
    }

    public void destroyEngine() {
        log("destroyEngine");
    }

    public void onEnginePause() {
        log("onEnginePause");
    }

    /** No script takes the back key. */
    public boolean onBackPressed(BackPressHandler handler) {
        return false;
    }

    private void log(String msg) {
        if (params.enableLog && params.logAdapter != null) {
            params.logAdapter.log(android.util.Log.DEBUG, "HippyEngine", msg);
        }
    }
}
