/*
 * The proxied activity's lifecycle drives this class. onCreate reads the current session and picks
 * one of three displays. onStart hooks a package page's container to the game. onDestroy undoes
 * what onCreate registered. The AppContexts entry and the close receiver are set only once a
 * session is found, so onDestroy checks the session alone before undoing both. Back presses go to
 * the page first, then to the current session's business.
 */
package com.tencent.grobot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.tencent.grobot.api.common.Const;
import com.tencent.grobot.api.proxy.ActivityProxyBase;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.SessionBusiness;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.biz.xy.XYBaseSession;
import com.tencent.grobot.common.FuncUtils;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.up.nb.core.NBBaseContainer;
import com.tencent.up.nb.core.NBBaseFragment;
import com.tencent.up.nb.core.NBStartupInfo;
import com.tencent.up.nb.core.resdownload.ResManager;
import com.tencent.up.nb.core.utils.TLog;

/**
 * CoreActivity's content: the current session's page. A package page is an NBBaseFragment, whose
 * monitor codes go to the game (JNIManager.globalCallback); a web page opens in
 * IsolateWebViewActivity (WebPage) or over this screen (WebLayer). The close broadcast
 * (GRobot.closeGCloudView) closes it.
 */
@Keep
public class CoreActivityImpl extends ActivityProxyBase implements WebViewComponent.OnWebViewListener {
    private static final String TAG = "CoreActivityImpl";

    private final FragmentActivity activity;
    private Session session;
    private NBBaseFragment fragment;
    /**
     * Any close broadcast finishes the activity; onDestroy then unregisters this receiver.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            activity.finish();
        }
    };

    public CoreActivityImpl(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With no current session the activity finishes before registering anything, so onDestroy
        // has nothing to undo.
        session = Sessions.get(Sessions.KEY_CURRENT);
        if (session == null) {
            TLog.w(TAG, "no session to show");
            activity.finish();
            return;
        }
        // GRobotImpl's isShowing and onGlobalCallback find this activity through this entry.
        AppContexts.put(AppContexts.TYPE_CORE, activity);
        // Not exported, so outside apps cannot reach it; closeGCloudView sends its broadcast to
        // this app's own package.
        ContextCompat.registerReceiver(activity, closeReceiver, new IntentFilter(Const.BROADCAST_ACTION_CLOSE), ContextCompat.RECEIVER_NOT_EXPORTED);
        activity.setRequestedOrientation(session.isLandscape()
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        FuncUtils.hideVirtualNavigation(activity);
        String webUrl = session.fallbackUrl();
        // Extra params join with "&" when the url already has a query, else with "?": "p?x=1" plus
        // "y=2" gives "p?x=1&y=2".
        if (!TextUtils.isEmpty(session.fallbackExtraParams())) {
            webUrl += (webUrl.contains("?") ? "&" : "?") + session.fallbackExtraParams();
        }
        // The open mode is stored as the enum's ordinal. In WebPage mode this activity stays
        // behind the web activity and finishes when that activity returns.
        if (session.openMode() == Logger.GalateaOpenMode.WebPage.ordinal()) {
            activity.startActivityForResult(IsolateWebViewActivityImpl.getOpenIntent(activity, webUrl, session.isLandscape(), true),
                    Const.FALLBACK_H5_URL_OPEN_REQUEST_CODE);
        } else if (session.openMode() == Logger.GalateaOpenMode.WebLayer.ordinal()) {
            // In WebLayer mode the web view fills this activity, and its close button finishes it.
            WebViewComponent webView = new WebViewComponent(activity, true, null);
            webView.setOnWebViewListener(this);
            activity.setContentView(webView.getRootView());
            webView.loadUrl(webUrl);
        } else {
            fragment = NBBaseFragment.newInstance(startupInfo(session));
            // The business and path id are taken now, so the load callback reports to the business
            // that was current at creation, with the bundle MD5 read when loading ends.
            SessionBusiness<?> business = SessionBusiness.current();
            String pathId = session.pathId();
            fragment.coreListener = (success, error) -> {
                if (business != null) {
                    business.afterLoaded(success, ResManager.getInstance().getLocalResMD5(ResManager.TYPE_JSBUNDLE, pathId));
                }
            };
            // commitNow runs the transaction at once, so the fragment is added before onCreate
            // returns.
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        }
    }

    /**
     * The fragment's container exists from here on, before it starts loading on attach.
     */
    @Override
    public void onStart() {
        // Only a package page whose view is an NBBaseContainer gets the listener; in both web
        // modes fragment is null. Each onStart sets the same listener again.
        if (fragment != null && fragment.getView() instanceof NBBaseContainer) {
            ((NBBaseContainer) fragment.getView()).setMonitorListener(JNIManager::globalCallback);
        }
    }

    private static NBStartupInfo startupInfo(Session session) {
        // Only XY sessions carry a debug environment; any other session gives 0.
        int debugEnv = session instanceof XYBaseSession ? ((XYBaseSession) session).debug() : 0;
        return new NBStartupInfo(session.url(), session.md5(), session.fallbackUrl(), session.debugNB() ? "1" : "0",
                debugEnv, session.pathId(), session.params(), session.enableShakeReport());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the WebPage request closes this activity, whatever its result code.
        if (requestCode == Const.FALLBACK_H5_URL_OPEN_REQUEST_CODE) {
            activity.finish();
        }
    }

    @Override
    public boolean onBackPressed() {
        // The page handles back first; if it does not, the current business may; false leaves back
        // to the activity.
        if (fragment != null && fragment.onBackPressed()) {
            return true;
        }
        SessionBusiness<?> business = SessionBusiness.current();
        return business != null && business.onBackPressed(activity);
    }

    @Override
    public void onDestroy() {
        // A null session means onCreate returned early and registered nothing.
        if (session != null) {
            AppContexts.delete(AppContexts.TYPE_CORE);
            activity.unregisterReceiver(closeReceiver);
            Sessions.remove(Sessions.KEY_CURRENT, session);
        }
    }

    @Override
    public void onWebViewCreated(WebViewComponent webViewComponent) {
    }

    @Override
    public void onWebViewLoaded() {
    }

    @Override
    public void onCloseClicked() {
        // The web layer's close button ends the screen.
        activity.finish();
    }
}
