// Stand-in for the SDK's set-up of the TBS (X5) browser engine. TBS is not in this build, so
// WebViews never selects it; it sets up the system WebView.
package com.tencent.grobot.tbs.webview;

import android.content.Context;

public class WebViews {
    public static void init(Context context, boolean outLog) {
        com.tencent.grobot.embed.webview.WebViews.init(context, outLog);
    }

    public static void initFromOtherProcess(Context context) {
        com.tencent.grobot.embed.webview.WebViews.initFromOtherProcess(context);
    }
}
