/*
 * Hosts a URL in a web view for the shell activity it is given, acting as that activity's
 * lifecycle proxy. getOpenIntent packs the URL, orientation, navigation-bar and optional
 * background-colour extras, and onCreate reads the same keys back. onCreate then configures the
 * window and orientation, builds a WebViewComponent, registers itself as the component's listener
 * and starts the load. A close request from the component finishes the activity. The
 * MultiProcessHelper instance obtained in the constructor is released in onDestroy.
 */
package com.tencent.grobot;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import com.tencent.grobot.api.IsolateWebViewActivity;
import com.tencent.grobot.api.proxy.ActivityProxyBase;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.common.FuncUtils;
import com.tencent.grobot.system.MultiProcessHelper;
import com.tencent.up.nb.core.utils.TLog;

@Keep
public class IsolateWebViewActivityImpl extends ActivityProxyBase implements WebViewComponent.OnWebViewListener {
    private static final String TAG = "IsolateWebViewActivity";

    /**
     * These keys are shared by getOpenIntent, which writes them, and onCreate, which reads them;
     * changing one side alone makes the extra silently read as its default.
     */
    private static final String ARGS_URL = "args_url";
    private static final String ARGS_IS_LANDSCAPE = "args_landscape";
    private static final String ARGS_HAS_NAVIGATION_BAR = "args_has_navigation_bar";
    private static final String ARGS_WEB_BACKGROUND_COLOR = "args_web_background_color";

    // 保持对宿主Activity的引用
    private final FragmentActivity activity;
    
    // 保持对WebView组件的引用
    private WebViewComponent webViewComponent;


    /**
     * getInstance here pairs with destroyInstance in onDestroy, so the helper exists for the whole
     * life of this proxy.
     */
    public IsolateWebViewActivityImpl(FragmentActivity activity) {
        this.activity = activity;
        MultiProcessHelper.getInstance();
    }

    /**
     * Passing null for the colour means no colour extra is added, so onCreate leaves
     * webBackgroundColor null and the component keeps its layout's background.
     */
    public static Intent getOpenIntent(Context context, String url, boolean isLandscape, boolean hasNavigationBar) {
        return getOpenIntent(context, url, isLandscape, hasNavigationBar, null);
    }

    /**
     * A missing extra counts as landscape. A new orientation is requested only when the current
     * request differs from the fixed value; for example, a current
     * SCREEN_ORIENTATION_SENSOR_LANDSCAPE is not equal to SCREEN_ORIENTATION_LANDSCAPE, so it is
     * requested again.
     */
    private void setupOrientation(Intent intent) {
        boolean isLandscape = intent.getBooleanExtra(ARGS_IS_LANDSCAPE, true);
        if (isLandscape) {
            if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } else if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * Translucent status is set from API 21 and short-edge cutout layout from API 28, while the
     * virtual navigation is hidden on every version.
     */
    private void setupWindowProperties() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            // The changed cutout mode reaches the window through this setAttributes call.
            activity.getWindow().setAttributes(layoutParams);
        }
        FuncUtils.hideVirtualNavigation(activity);
    }
    
    @Override
    public void onWebViewCreated(WebViewComponent webViewComponent) {
        // WebView组件创建完成
    }
    
    @Override
    public void onWebViewLoaded() {
        // WebView页面开始加载
    }
    
    /**
     * Both the close icon and a page's closeWebView call arrive here through the listener.
     */
    @Override
    public void onCloseClicked() {
        activity.finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        TLog.i(TAG, "create webview, classloader:" + this.activity.getClassLoader());
        Intent intent = activity.getIntent();

        // A null or empty URL finishes the activity before any context registration or window
        // setup. The return is needed because finish() does not stop this method.
        String url = intent.getStringExtra(ARGS_URL);
        if (TextUtils.isEmpty(url)) {
            TLog.d(TAG, "onCreate no url");
            activity.finish();
            return;
        }

        // This runs only after the URL check, so an activity that finishes early registers nothing
        // in AppContexts.
        AppContexts.put(1, activity.getApplicationContext());
        AppContexts.put(0, activity);

        setupWindowProperties();
        setupOrientation(intent);
        
        // A missing extra counts as true, so the layout with the navigation bar is used.
        boolean hasNavigationBar = intent.getBooleanExtra(ARGS_HAS_NAVIGATION_BAR, true);
        
        Integer webBackgroundColor = null;
        // hasExtra separates a missing colour from a stored 0. Because the key exists at this
        // point, the default of 0 passed to getIntExtra is never what decides the value.
        if (intent.hasExtra(ARGS_WEB_BACKGROUND_COLOR)) {
            int colorValue = intent.getIntExtra(ARGS_WEB_BACKGROUND_COLOR, 0);
            webBackgroundColor = colorValue;
        }
        
        webViewComponent = new WebViewComponent(activity, hasNavigationBar, webBackgroundColor);
        // setOnWebViewListener calls onWebViewCreated at once. It is set before loadUrl so that
        // the onWebViewLoaded call fired inside loadUrl reaches this object.
        webViewComponent.setOnWebViewListener(this);
        activity.setContentView(webViewComponent.getRootView());
        webViewComponent.loadUrl(url);
    }
    
    @Override
    public void onDestroy() {
        // Only the reference is dropped; no teardown method of the component is called here.
        if (webViewComponent != null) {
            webViewComponent = null;
        }

        // This also runs when onCreate finished early for a missing URL, because the helper was
        // obtained in the constructor.
        MultiProcessHelper.destroyInstance();
    }

    /**
     * The intent targets the IsolateWebViewActivity shell, which loads this class reflectively as
     * its proxy.
     */
    public static Intent getOpenIntent(Context context, String url, boolean isLandscape, boolean hasNavigationBar, Integer webBackgroundColor) {
        Intent openIntent = new Intent(context, IsolateWebViewActivity.class);
        openIntent.putExtra(ARGS_URL, url);
        openIntent.putExtra(ARGS_IS_LANDSCAPE, isLandscape);
        openIntent.putExtra(ARGS_HAS_NAVIGATION_BAR, hasNavigationBar);
        
        if (webBackgroundColor != null) {
            openIntent.putExtra(ARGS_WEB_BACKGROUND_COLOR, webBackgroundColor);
        }
        
        return openIntent;
    }

}
