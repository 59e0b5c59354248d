/*
 * Sends web view setup to either the TBS or the embedded implementation. The choice depends on
 * whether the class com.tencent.smtt.sdk.QbSdk can be loaded.
 */
package com.tencent.grobot.webview;

import android.content.Context;

public class WebViews {

    /**
     * A null value means the check has not yet succeeded, so supportTbs runs the lookup again.
     */
    private static Boolean isSupportTbs = null;

    public static void init(final Context context, final boolean outLog) {
        if (WebViews.supportTbs()) {
            com.tencent.grobot.tbs.webview.WebViews.init(context, outLog);
        } else {
            com.tencent.grobot.embed.webview.WebViews.init(context, outLog);
        }
    }

    /**
     * Uses the same supportTbs check as init, so both entry points pick the same implementation
     * once the result is cached.
     */
    public static void initFromOtherProcess(final Context context) {
        if (WebViews.supportTbs()) {
            com.tencent.grobot.tbs.webview.WebViews.initFromOtherProcess(context);
        } else {
            com.tencent.grobot.embed.webview.WebViews.initFromOtherProcess(context);
        }
    }

    public static boolean supportTbs() {
        if (null != WebViews.isSupportTbs) {
            return isSupportTbs;
        }
        // Only a successful lookup is cached; otherwise the check is repeated on the next call
        boolean supported = false;
        try {
            final ClassLoader classLoader = WebViews.class.getClassLoader();
            // With no class loader the answer is false and nothing is cached.
            if (null != classLoader) {
                supported = isSupportTbs = classLoader.loadClass("com.tencent.smtt.sdk.QbSdk") != null;
            }
        } catch (ClassNotFoundException e) {
            // TBS SDK is not bundled
        }
        return supported;
    }
}
