package com.tencent.grobot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tencent.grobot.api.BuildConfig;
import com.tencent.grobot.api.GRobot;
import com.tencent.grobot.api.IGRobot;
import com.tencent.grobot.api.SdkfixHelper;
import com.tencent.grobot.api.common.ApiLog;
import com.tencent.grobot.api.common.Const;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.api.system.Files;
import com.tencent.grobot.api.system.Fonts;
import com.tencent.grobot.biz.xy.XYBaseBusiness;
import com.tencent.grobot.biz.xy.XYBaseSession;
import com.tencent.grobot.biz.xy.XYLoginInfo;
import com.tencent.grobot.biz.xy.XYUserInfo;
import com.tencent.grobot.core.GRobotManager;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.grobot.nb.component.NBWebViewController;
import com.tencent.grobot.nb.component.XYAnimatedImageViewController;
import com.tencent.grobot.nb.component.XYAnimatedTextViewController;
import com.tencent.grobot.nb.component.XYDraggableClientController;
import com.tencent.grobot.nb.component.XYEditTextController;
import com.tencent.grobot.nb.component.XYRadarChatController;
import com.tencent.grobot.pack.PackLoaderV1;
import com.tencent.grobot.pack.PackLoaderV2;
import com.tencent.grobot.sdkfix.impl.LogWithCache;
import com.tencent.grobot.sdkfix.impl.PatchLog;
import com.tencent.grobot.system.FFI;
import com.tencent.grobot.voice.VoiceService;
import com.tencent.grobot.webview.WebViews;
import com.tencent.grobot_hippy.mtt.hippy.HippyAPIProvider;
import com.tencent.grobot_hippy.mtt.hippy.HippyEngine;
import com.tencent.grobot_hippy.mtt.hippy.HippyEngineContext;
import com.tencent.grobot_hippy.mtt.hippy.common.HippyMap;
import com.tencent.grobot_hippy.mtt.hippy.common.Provider;
import com.tencent.grobot_hippy.mtt.hippy.modules.javascriptmodules.EventDispatcher;
import com.tencent.grobot_hippy.mtt.hippy.modules.javascriptmodules.HippyJavaScriptModule;
import com.tencent.grobot_hippy.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.HippyViewController;
import com.tencent.up.nb.core.NBBaseFragment;
import com.tencent.up.nb.core.NBCoreInit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The SDK behind GRobot, which loads it by name (from a patch when one is applied). Its pages are
 * NB (Hippy) packages that the XY launch flow fetches and CoreActivity shows, or web pages; its
 * log goes to the native log system (Logger).
 */
@Keep
public class GRobotImpl implements IGRobot {
    private static final String TAG = "GRobotImpl";

    @Override
    public void prefetchLogConfig(@Nullable String configURL) {
        Logger.PrefetchLogger(configURL);
    }

    /**
     * Sets up the NB container (bundles kept in the NB folder, preset ones from the preloader's
     * folder, the SDK's components, TLog into this log), the web views, the fonts saved before
     * and the voice (GVoice for the game's GCloud id). [configURL] is the log config that the
     * native side reads.
     */
    @Override
    public void init(String configURL) {
        Context context = AppContexts.host();
        FFI.setConfigUrl(configURL);
        ArrayList<HippyAPIProvider> packages = new ArrayList<>(Collections.singletonList(new Components()));
        NBCoreInit.initSDK(context, Files.getNBPath(), Const.ID_MODULE_XIAOYUE, BuildConfig.DEBUG, 2,
                Files.getInnerFilesDir(Const.DIR_DATA + File.separator + Const.DIR_PRELOAD), packages, "", GRobot::printLog);
        WebViews.init(context, GRobot.getSdkInitExParams().isDebugEnv);
        Fonts.LoadExtraFonts(context);
        voice().initVoice(context, SdkfixHelper.getGCloudGameId());
        ApiLog.i(TAG, "init, config %s", configURL);
    }

    /**
     * Starts the native log system; ApiLog and PatchLog then write to it, the lines they kept
     * first.
     */
    @Override
    public void initFFI() {
        Logger.InitLog(AppContexts.host(), Const.SP_SDK, Files.getInnerFilesDir(Const.DIR_DATA + File.separator + Const.DIR_LOG),
                GRobot.getSdkInitExParams().isDebugEnv);
        LogWithCache.LogDelegator toNative = (priority, tag, msg, e) ->
                printLog(priority, tag, e == null ? msg : msg + '\n' + Log.getStackTraceString(e));
        ApiLog.setLogDelegator(toNative);
        PatchLog.setLogDelegator(toNative);
    }

    /**
     * The game's text of the player's recording, for the recording's caller.
     */
    @Override
    public void OnSpeechToText(String str, int iRet) {
        voice().onSpeechToText(iRet, str);
    }

    private static VoiceService voice() {
        return (VoiceService) GRobotManager.getInstance().getServices(VoiceService.class.getSimpleName());
    }

    /**
     * Opens the page [configID] of the game's assistant.
     */
    @Override
    public void showNativeView(String configID) {
        new XYPageBusiness(new XYPageSession(configID)).start();
    }

    /**
     * Opens the web page [url] as [type] (a Logger.GalateaOpenMode) says: in its own screen or
     * over CoreActivity; type Default opens the page that [url] names.
     */
    @Override
    public void showNativeView(int type, String url) {
        if (type == Logger.GalateaOpenMode.Default.ordinal()) {
            showNativeView(url);
            return;
        }
        XYPageSession session = new XYPageSession("");
        session.openMode(type);
        session.fallbackUrl(url);
        new XYPageBusiness(session).jump();
    }

    @Override
    public void closeNativeView() {
        XYBaseBusiness.close();
    }

    /**
     * Closes every screen of the SDK.
     */
    @Override
    public void closeGCloudView() {
        Context context = AppContexts.host();
        context.sendBroadcast(new Intent(Const.BROADCAST_ACTION_CLOSE).setPackage(context.getPackageName()));
    }

    /**
     * Whether CoreActivity is on screen (and not closing).
     */
    @Override
    public boolean isShowing() {
        Context core = AppContexts.get(AppContexts.TYPE_CORE);
        return core instanceof Activity && !((Activity) core).isFinishing();
    }

    @Override
    public void printLog(int priority, @Nullable String tag, @NonNull String msg) {
        Logger.LogLevel[] levels = Logger.LogLevel.values();
        Logger.Log(levels[Math.max(0, Math.min(levels.length - 1, priority - Log.VERBOSE))], tag, msg);
    }

    /**
     * Hands the game's event to the page on screen, as the script event "onGlobalCallback" with
     * {eventId, content}.
     */
    @Override
    public void onGlobalCallback(int eventId, String content) {
        Context core = AppContexts.get(AppContexts.TYPE_CORE);
        if (core instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) core).getSupportFragmentManager().getFragments()) {
                HippyEngine engine = fragment instanceof NBBaseFragment ? ((NBBaseFragment) fragment).getHippyEngine() : null;
                if (engine != null) {
                    HippyMap event = new HippyMap();
                    event.pushObject("eventId", eventId);
                    event.pushString("content", content);
                    engine.getEngineContext().getModuleManager().getJavaScriptModule(EventDispatcher.class)
                            .receiveNativeEvent("onGlobalCallback", event);
                    return;
                }
            }
        }
        ApiLog.w(TAG, "onGlobalCallback %d: no page on screen", eventId);
    }

    /**
     * Loads the library [libName] from the patch when one has it, else from the app.
     */
    @Override
    public long loadSo(String libName, int rtldMode) {
        return JNIManager.dlopen(GRobot.getSoPath(libName), rtldMode);
    }

    /**
     * The SDK's own components for the NB pages.
     */
    private static final class Components implements HippyAPIProvider {
        @Override
        public Map<Class<? extends HippyNativeModuleBase>, Provider<? extends HippyNativeModuleBase>> getNativeModules(HippyEngineContext context) {
            return Collections.emptyMap();
        }

        @Override
        public List<Class<? extends HippyJavaScriptModule>> getJavaScriptModules() {
            return null;
        }

        @Override
        public List<Class<? extends HippyViewController>> getControllers() {
            return Arrays.asList(NBWebViewController.class, XYAnimatedImageViewController.class, XYAnimatedTextViewController.class,
                    XYDraggableClientController.class, XYEditTextController.class, XYRadarChatController.class);
        }
    }

    /**
     * A page of the game's assistant for the player that GRobot was given.
     */
    static final class XYPageSession extends XYBaseSession {
        private final String openid;

        XYPageSession(String pageId) {
            GRobot.SdkInitExParams params = GRobot.getSdkInitExParams();
            gameId(params.gameId);
            pageId(pageId);
            openid = params.openId;
            debug = params.isDebugEnv ? 1 : 0;
            Context host = AppContexts.host();
            isLandscape(host != null && host.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        }

        @NonNull
        @Override
        public String openid() {
            return openid;
        }

        @NonNull
        @Override
        public XYUserInfo userInfo() {
            return new XYUserInfo();
        }

        @NonNull
        @Override
        public XYLoginInfo loginInfo() {
            return new XYLoginInfo();
        }
    }

    /**
     * The launch flow of an assistant page: the V2 package info, V1 when V2 fails; the preloaded
     * package is the default.
     */
    static final class XYPageBusiness extends XYBaseBusiness<XYPageSession> {
        XYPageBusiness(XYPageSession session) {
            super(session);
            v2Loader = new PackLoaderV2(session.gameId(), session.openid(), session.debug() == 1);
            v1Loader = new PackLoaderV1(session.gameId(), session.openid(), session.debug() == 1);
            v2Loader.setListener(this);
            v1Loader.setListener(this);
        }

        @Override
        protected String[] loadDefaultPack() {
            SharedPreferences sp = AppContexts.host().getSharedPreferences(Const.SP_SDK, Context.MODE_PRIVATE);
            return new String[]{sp.getString(Const.SP_ARGS_DEFAULT_URL_MODULE + session.pathId(), ""),
                    sp.getString(Const.SP_ARGS_DEFAULT_MD5_MODULE + session.pathId(), "")};
        }
    }
}
