/*
 * Hosts a Hippy JS module inside an Activity and reports each outcome as a numeric code. On the
 * first attach it may add a DebugLabel. It then either starts the engine at once in debug mode or
 * asks ResManager for the bundle config, waiting for onResDownloadFinish when none is ready.
 * initNBRes creates the engine with this view as its listener, onInitialized loads the module and
 * inserts its root view, and moduleListener passes the final status to coreListener. Detaching
 * pauses and tears down the engine.
 */
package com.tencent.up.nb.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.grobot.utils.FeedbackUtil;
import com.tencent.grobot.utils.ShakeDetector;
import com.tencent.grobot_hippy.mtt.hippy.HippyAPIProvider;
import com.tencent.grobot_hippy.mtt.hippy.HippyEngine;
import com.tencent.grobot_hippy.mtt.hippy.common.Callback;
import com.tencent.grobot_hippy.mtt.hippy.common.HippyJsException;
import com.tencent.grobot_hippy.mtt.hippy.common.HippyMap;
import com.tencent.up.nb.core.hippyext.ExtendPackages;
import com.tencent.up.nb.core.hippyext.NBExceptionHandler;
import com.tencent.up.nb.core.manager.ConfigBean;
import com.tencent.up.nb.core.manager.ResFileManager;
import com.tencent.up.nb.core.resdownload.IResDealResultListener;
import com.tencent.up.nb.core.resdownload.ResManager;
import com.tencent.up.nb.core.utils.GlobalUtil;
import com.tencent.up.nb.core.utils.TLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NBBaseContainer extends FrameLayout implements HippyEngine.BackPressHandler,
        HippyEngine.EngineListener, NBExceptionHandler.NBExceptionListener, IResDealResultListener {
    private static final String TAG = "NBBaseContainer";

    private NBStartupInfo startupInfo;
    public ViewGroup hippyRootView;
    public HippyEngine mHippyEngine;
    public Object userData = null;
    public String backUrl;
    /**
     * Starts as an empty config so that its fields can be read before any bundle loads; it is
     * later replaced from ResManager or ResFileManager.
     */
    private ConfigBean configBean = new ConfigBean();
    /**
     * Guards initViews and initData so that they run on the first attach only.
     */
    private boolean firstAttach = true;

    public NBCoreListener coreListener = null;
    private ShakeDetector shakeDetector;

    private HippyMonitorListener monitorListener;

    public HippyEngine.ModuleListener moduleListener = new HippyEngine.ModuleListener() {
        @Override
        public boolean onJsException(HippyJsException exception) {
            // The monitor receives code 1008 with the exception text, or an empty string for a
            // null exception.
            if (null != monitorListener) {
                monitorListener.onMonitor(1008, exception == null ? "" : exception.toString());
            }

            return false;
        }

        @Override
        public void onFirstViewAdded() {

        }

        @Override
        public void onFirstContentfulPaint() {

        }

        @Override
        public void onLoadCompleted(HippyEngine.ModuleLoadStatus statusCode, String msg) {
            TLog.d(TAG, "onHippyRootViewLoadComplete");

            if (statusCode != HippyEngine.ModuleLoadStatus.STATUS_OK) {
                TLog.e(TAG, "onLoadCompleted: statusCode = " + statusCode + " msg = " + msg);
                // A failed load reports 1006 and calls afterLoaded(false) with the current
                // backUrl.
                goBackUrl(1006);
                if (coreListener != null) {
                    coreListener.afterLoaded(false, backUrl);
                }
                return;
            }

            // While the config is still flagged requireDownload, a successful load also starts
            // downloadJsBundle for the same URL, md5 and pathId.
            if (configBean.requireDownload) {
                ResManager.getInstance().downloadJsBundle(startupInfo.downloadUrl, startupInfo.md5, startupInfo.pathId, false);
            }

            if (monitorListener != null) {
                monitorListener.onMonitor(2001, "");
            }

            //需要额外回调的接口可在这里加
            if (coreListener != null) {
                coreListener.afterLoaded(true, backUrl);
            }
        }

    };

    private int oldState;
    private String oldPath = "";

    private NBBaseContainer(@NonNull Context context) {
        super(context);
        // An empty click listener makes the container clickable, so touches are consumed here
        // rather than reaching views behind it.
        setOnClickListener((v) -> {
        });
    }

    public interface HippyMonitorListener {
        void onMonitor(int result, String msg);

    }


    /**
     * This is the only way to build the view, since the constructor is private; startupInfo is set
     * here before attach, which reads it. The Activity check matters because several methods cast
     * getContext() to Activity.
     */
    public static NBBaseContainer newInstance(Context context, NBStartupInfo info) {
        if (!(context instanceof Activity))
            throw new IllegalArgumentException("Context must be activity.");
        NBBaseContainer container = new NBBaseContainer(context);
        container.startupInfo = info;
        return container;
    }

    private void getPageData() {
        showLoading();
        // The last argument is true when GlobalUtil is not in debug mode. A null bean, or one
        // without a path, means the bundle is not ready, so this view waits as a ResManager
        // listener.
        ConfigBean bean = ResManager.getInstance().checkAndDownloadRes(startupInfo.downloadUrl, startupInfo.md5,
                startupInfo.pathId, !GlobalUtil.getInstance().isDebug());
        if (bean == null || TextUtils.isEmpty(bean.path)) {
            ResManager.getInstance().addListener(this);
        } else {
            configBean = bean;
            initNBRes(bean.path);
        }
    }

    /**
     * Does nothing in debug mode. Otherwise it restarts the bundle download if the config still
     * requires one, logs the code, and passes it with the startup md5 to monitorListener.
     */
    private void goBackUrl(int result) {
        if (isDebugNB()) return;

        if (configBean.requireDownload) {
            ResManager.getInstance().downloadJsBundle(startupInfo.downloadUrl, startupInfo.md5, startupInfo.pathId, false);
        }

        TLog.e(TAG, "goBackUrl: errorCode =  " + result);

        //需要额外回调的接口可在这里加
        if (monitorListener != null) {
            monitorListener.onMonitor(result, startupInfo.md5);
        }
    }


    protected void initViews() {
        // Any non-zero debugEnv adds the DebugLabel at the bottom-start corner with 20 px margins;
        // the Hippy root view is later inserted below it at index 0.
        if (startupInfo.debugEnv != 0) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.START | Gravity.BOTTOM;
            lp.topMargin = 20;
            lp.rightMargin = 20;
            lp.leftMargin = 20;
            lp.bottomMargin = 20;
            DebugLabel debugLabel = new DebugLabel(getContext(), startupInfo);
            addView(debugLabel, lp);
        }
    }

    /**
     * Hippy引入
     */
    protected void initData() {
        // Debug mode skips the resource lookup: a fresh config with the default module ID and a
        // null path goes straight to engine creation.
        if (isDebugNB()) {
            configBean = new ConfigBean();
            configBean.moduleId = GlobalUtil.getInstance().defaultModuleID();
            initNBRes(null);
        } else {
            getPageData();
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (null != startupInfo && startupInfo.enableShakeReport) {
            if (null == shakeDetector) {
                NBBaseContainer container = this;
                shakeDetector = new ShakeDetector(getContext());
                shakeDetector.setOnShakeListener(container::handleShakeEvent);
            }
            shakeDetector.start();
        }
        if (firstAttach) {
            // With no download URL but a backUrl already set, code 1001 is reported, and loading
            // still continues below.
            if (TextUtils.isEmpty(startupInfo.downloadUrl) && !TextUtils.isEmpty(backUrl)) {
                goBackUrl(1001);
            }
            initViews();
            initData();
            firstAttach = false;
        }
    }

    private void handleShakeEvent(){
        if (startupInfo == null || !startupInfo.enableShakeReport) {
            return;
        }
        FeedbackUtil.ShowFeedbackDialog((Activity) (getContext()));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (shakeDetector != null) {
            shakeDetector.stop();
        }

        if (mHippyEngine != null) {
            mHippyEngine.onEnginePause();
            // The engine is destroyed only after destroyModule calls back, and then both fields
            // are cleared; since firstAttach is already false, a later attach does not rebuild the
            // engine.
            mHippyEngine.destroyModule(hippyRootView, new Callback<Boolean>() {
                @Override
                public void callback(@Nullable Boolean result, @Nullable Throwable error) {
                    mHippyEngine.destroyEngine();
                    mHippyEngine = null;
                    hippyRootView = null;
                }
            });
        }
        // Unregisters so that a download finishing after detach no longer reaches this view.
        ResManager.getInstance().removeListener(this);
    }

    /**
     * Passed as the handler in onBackPressed; forwards the back press to the hosting Activity.
     */
    @Override
    public void handleBackPress() {
        ((Activity) getContext()).onBackPressed();
    }

    private void showLoading() {
    }

    private void hideLoading() {
    }

    @Override
    public void onInitialized(HippyEngine.EngineInitStatus statusCode, String msg) {
        // Runs when the engine created in initNBRes finishes initialising; any exception during
        // module setup is reported as 1006.
        try {
            HippyEngine.ModuleLoadParams moduleParams = new HippyEngine.ModuleLoadParams();
            String module = configBean.moduleId;
            if (statusCode == HippyEngine.EngineInitStatus.STATUS_OK) {
                TLog.i(TAG, "onInitialized：" + " statusCode = " + statusCode + " msg = " + msg + "   configBean.moduleId = " + module);

                // An empty module ID cannot name a component, so 1005 is reported and no module is
                // loaded.
                if (TextUtils.isEmpty(module)) {
                    goBackUrl(1005);
                    return;
                }

                moduleParams.context = getContext();
                moduleParams.componentName = module.trim();
                moduleParams.jsFilePath = configBean.path + configBean.businessEntry;
                if (null == moduleParams.jsParams) {
                    moduleParams.jsParams = new HippyMap();
                }
                if (!TextUtils.isEmpty(startupInfo.params)) {
                    moduleParams.jsParams.pushString("params", startupInfo.params);
                }
                hippyRootView = mHippyEngine.loadModule(moduleParams, moduleListener);
                if (hippyRootView != null) {
                    // Adding the view is posted to this view's message queue; index 0 places the
                    // root view under any DebugLabel already added.
                    post(()->{
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        hippyRootView.setBackgroundColor(16777216);
                        addView(hippyRootView, 0, lp);
                        TLog.i(TAG,"onInitialized: addView success");
                    });
                }else {
                    TLog.e(TAG, "onInitialized: hippyRootView is null");
                }

                hideLoading();

                TLog.d(TAG, "onModuleInitialized: hippy engine loadModule statusCode code:" + statusCode + ", msg=" + msg + " ");

                if (null != monitorListener) {
                    //引擎加载完成
                    monitorListener.onMonitor(2000, msg);
                }

            } else {
                TLog.e(TAG, "onInitialized: statusCode = " + statusCode + " msg = " + msg);
                goBackUrl(1006);
            }

        } catch (Exception e) {
            goBackUrl(1006);
            hideLoading();
            TLog.e(TAG, startupInfo.pathId + " onInitialized fail: " + e.toString());
        }
    }

    @Override
    public void onResDownloadProgress(String pathId, long current, long total) {

    }

    @Override
    public void onResDownloadFinish(String pathId, int state, String path) {
        TLog.d(TAG, "onResDownloadFinish: " + pathId + " " +
                state + " " + NBBaseContainer.class.getSimpleName() + "，downloadUrl=" + startupInfo.downloadUrl);
        // Notifications are keyed by the download URL, so those for other bundles are ignored.
        if (TextUtils.isEmpty(pathId) || !pathId.equals(startupInfo.downloadUrl)) return;
        // Repeats of the last state and path are dropped. Because oldState starts at 0 and oldPath
        // at an empty string, a first event with state 0 and an empty path is dropped too.
        if (oldState == state && TextUtils.equals(oldPath, path)) return;
        oldState = state;
        if (!TextUtils.isEmpty(path)) {
            oldPath = path;
        }
        if (!TextUtils.isEmpty(pathId) && pathId.equals(startupInfo.downloadUrl)) {
            // A non-negative state means the bundle is on disk: its config is read from path, then
            // either its errorCode is reported or the engine is built from it.
            if (state >= 0) {
                configBean = ResFileManager.getConfig(path);
                if (configBean.errorCode != 0) {
                    goBackUrl(configBean.errorCode);
                } else {
                    configBean.path = path;
                    // Cleared so that the later successful load does not start another download.
                    configBean.requireDownload = false;
                    initNBRes(path);
                }
            } else {
                TLog.e(TAG, "onResDownloadFinish: " + pathId + " " +
                        state + " ，downloadUrl=" + startupInfo.downloadUrl);
                // State -1 maps to 1004; any other negative state maps to 1007.
                goBackUrl(state == -1 ? 1004 : 1007);
            }
        }
    }


    public boolean onBackPressed() {
        // False when no engine exists, which lets the caller handle back itself.
        return mHippyEngine != null && mHippyEngine.onBackPressed(this);
    }

    @Override
    public void exception(String errorType, String exceptionString) {
        TLog.e(TAG, "type =  " + errorType
                + "\nexception = " + exceptionString
                + "\nmoudleId = " + configBean.moduleId
                + "\ndownloadUrl = " + startupInfo.downloadUrl
                + "\ndata = " + startupInfo.params);
        // Engine exceptions caught by NBExceptionHandler arrive here and are logged with the
        // module and startup context before 1006 is reported.
        goBackUrl(1006);
    }

    public void setMonitorListener(HippyMonitorListener monitorListener) {
        this.monitorListener = monitorListener;
    }

    private boolean isDebugNB() {
        return startupInfo.debugNB.equals("1");
    }

    private void initNBRes(String path) {
        if (!isDebugNB()) {
            // backUrl comes from the loaded config and is what afterLoaded later hands to
            // coreListener.
            backUrl = configBean.webUrl;
            //SDK版本大于当前容器版本时不加载业务模块
            if (configBean.miniSdkVersion > 1) {
                TLog.e(TAG, "initNBRes: miniSdkVersion > NBConstant.VERSION, miniSdkVersion = " +
                        configBean.miniSdkVersion + ", NBConstant.VERSION = 1");
                goBackUrl(1000);
                return;
            }
        }

        try {
            TLog.d(TAG, "initNBRes: path = " + path);
            HippyEngine.EngineInitParams params = new HippyEngine.EngineInitParams();
            params.context = ((Activity) getContext()).getApplication();
            //自定义日志
            params.logAdapter = TLog.sHippyLogAdapter;
            params.fontScaleAdapter = new NBFontAdapter();
            //是否开发环境
            params.debugMode = isDebugNB();
            // 是否开启引擎日志
            params.enableLog = isDebugNB();
            // Prefers a base JS file under path, falling back to baseEntry as an assets path. In
            // debug mode path is null, so the file name begins with the text null and the assets
            // path is normally chosen.
            File f = new File(path + configBean.baseEntry);
            if (!f.exists()) {
                params.coreJSAssetsPath = configBean.baseEntry;
                TLog.d(TAG, "coreJSAssetsPath");
            } else {
                params.coreJSFilePath = f.getPath();
                TLog.d(TAG, "coreJSFilePath");
            }
            // 传入NBExceptionHandler，用于捕捉异常
            params.exceptionHandler = new NBExceptionHandler(this);

            // ExtendPackages comes first, followed by any providers registered with GlobalUtil.
            List<HippyAPIProvider> packages = new ArrayList<>();
            packages.add(new ExtendPackages());
            packages.addAll(GlobalUtil.getInstance().getHippyPackages());
            params.providers = packages;
            mHippyEngine = HippyEngine.create(params);
            mHippyEngine.initEngine(NBBaseContainer.this);
        } catch (Exception e) {
            // A failure here reports 1006 through goBackUrl and, when a monitor is set, reports
            // 1006 again with the exception text.
            goBackUrl(1006);
            TLog.e(TAG, "initNBRes fail: " + e);
            if (null != monitorListener) {
                monitorListener.onMonitor(1006, e.toString());
            }
        }
    }
}
