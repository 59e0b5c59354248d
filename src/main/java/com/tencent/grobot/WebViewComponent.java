/*
 * Builds the view tree for an isolated web page and serves as the page's controller. It chooses a
 * layout by the navigation-bar flag, inflates the web view from a ViewStub and wires the close
 * icon and a JavaScript interface that receives this object. Close and lifecycle events reach the
 * owner only through OnWebViewListener, so events raised before a listener is set are lost. The
 * constructor needs initView to finish before a background colour is applied, because only then
 * does webView exist.
 */
package com.tencent.grobot;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowInsets;
import android.widget.ImageView;

import com.tencent.grobot.common.GalateaJsInterface;
import com.tencent.grobot.common.IWebViewController;
import com.tencent.grobot.common.PatchUtils;
import com.tencent.grobot.common.ViewUtils;
import com.tencent.grobot.system.Screens;
import com.tencent.grobot.webview.NBWebViewBase;
import com.tencent.grobot.webview.WebViews;
import com.tencent.up.nb.core.utils.TLog;

public class WebViewComponent implements View.OnSystemUiVisibilityChangeListener, IWebViewController {
    private static final String TAG = "IsolateWebViewComponent";

    private View rootView;
    private Context context;
    private NBWebViewBase webView;
    private OnWebViewListener listener;
    private final boolean hasNavigationBar; // 是否显示导航栏
    private ImageView ivClose;

    // 回调接口
    public interface OnWebViewListener {
        void onWebViewCreated(WebViewComponent webViewComponent);
        void onWebViewLoaded();
        void onCloseClicked();
    }

    public WebViewComponent(Context context, boolean hasNavigationBar, Integer webBackgroundColor) {
        this.context = context;
        this.hasNavigationBar = hasNavigationBar;
        // This runs before initView, so the web view stack is prepared before the stub inflates a
        // web view.
        WebViews.initFromOtherProcess(context);
        initView();
        if (webBackgroundColor != null) {
            // Safe to call here only because initView has already assigned webView; calling it
            // earlier would hit a null field.
            webView.bgColor(webBackgroundColor.intValue());
        }
    }

    private void initView() {
        int layoutId = this.hasNavigationBar
            ? R.layout.act_isolate_webview
            : R.layout.act_isolate_webview_no_navigation;
        rootView = LayoutInflater.from(this.context).inflate(layoutId, null);
        ViewStub viewStub = (ViewStub)rootView.findViewById(R.id.wb);
        // The stub inflates through the patch layout inflater, and the layout is chosen by
        // supportTbs. Either layout's root is cast to NBWebViewBase, so both must declare that
        // type.
        viewStub.setLayoutInflater(PatchUtils.getPatchClassLayoutInflater(this.context));
        viewStub.setLayoutResource(WebViews.supportTbs()? R.layout.tbs_webview:R.layout.embed_webview);
        webView = (NBWebViewBase)viewStub.inflate();
        ivClose = (ImageView)rootView.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCloseClicked();
                }
            }
        });
        // The interface gets this component, so page script reaches callJs, closeWebView and
        // showCloseIcon through the IWebViewController methods.
        webView.addJavascriptInterface(new GalateaJsInterface(this), GalateaJsInterface.getName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    relayoutCloseView();
                    // The listener removes itself after the first inset dispatch, so the close
                    // icon is moved only once. Later inset changes, such as a rotation, leave its
                    // margin unchanged.
                    rootView.setOnApplyWindowInsetsListener(null);
                    return v.onApplyWindowInsets(insets);
                }
            });
        }
    }

    /**
     * Element 0 is used when non-zero, otherwise element 2, plus 10 dp, converted to pixels. For
     * example, element 0 of 30 gives dip2px(40). If both are 0, the layout margin is left as it
     * is.
     */
    private void relayoutCloseView() {
        if (Screens.isNotch()) {
            int[] notchInsets = Screens.notchSizeCompat();
            if(ivClose != null && (notchInsets[0] != 0 || notchInsets[2] != 0)) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)ivClose.getLayoutParams();
                if (notchInsets[0] != 0) {
                    lp.leftMargin = ViewUtils.dip2px(context, notchInsets[0] + 10);
                } else {
                    lp.leftMargin = ViewUtils.dip2px(context, notchInsets[2] + 10);
                }
                ivClose.setLayoutParams(lp);
                ivClose.requestLayout();
            }
        }
    }
    
    @Override
    public void callJs(String jscode){
        if (webView != null) {
            webView.callJs(jscode);
        }
    }

    @Override
    public void closeWebView() {
        // This takes the same route as tapping the close icon, so the owner cannot tell the two
        // apart.
        if (listener != null) {
            listener.onCloseClicked();
        }
    }

    public View getRootView() {
        return rootView;
    }
    
    public NBWebViewBase getWebView() {
        return webView;
    }
    
    public void loadUrl(String url) {
        // An empty URL is logged and ignored, and no listener call is made.
        if (TextUtils.isEmpty(url)) {
            TLog.d(TAG, "loadUrl: url is empty");
            return;
        }
        
        // 确保URL带有协议前缀
        String processedUrl = url;
        if (!processedUrl.startsWith("http")) {
            processedUrl = "http://" + processedUrl;
        }
        
        // 加载URL
        webView.loadUrl(processedUrl);
        
        // 触发加载回调
        if (listener != null) {
            // Fired right after loadUrl is called, not when the page finishes loading.
            listener.onWebViewLoaded();
        }
    }
    
    public void setOnWebViewListener(OnWebViewListener listener) {
        this.listener = listener;
        // The created callback fires right away on registration, not when the view was built, and
        // it fires again each time a non-null listener is set.
        if (listener != null) {
            // 触发创建完成回调
            listener.onWebViewCreated(this);
        }
    }

    @Override
    public void showCloseIcon(boolean isVisible) {
        if (ivClose != null) {
            // INVISIBLE keeps the icon's space in the layout, so hiding it does not shift other
            // views.
            ivClose.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
    }
}
