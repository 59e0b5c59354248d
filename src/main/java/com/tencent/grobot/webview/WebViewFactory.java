/*
 * Builds a new web view on each call, using the TBS implementation when WebViews.supportTbs() is
 * true and the embedded one otherwise.
 */
package com.tencent.grobot.webview;

import android.content.Context;

public class WebViewFactory {

    public static NBWebViewBase createInstance(final Context context) {
        if (WebViews.supportTbs()) {
            return new com.tencent.grobot.tbs.nb.component.NBWebView(context);
        } else {
            return new com.tencent.grobot.embed.nb.component.NBWebView(context);
        }
    }
}
