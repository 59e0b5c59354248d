package com.tencent.grobot.embed.webview;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.tencent.grobot.api.common.Utils;

/**
 * Sets up the system WebView for the SDK's pages.
 */
public class WebViews {
    /**
     * Lets the pages be debugged when [outLog].
     */
    public static void init(Context context, boolean outLog) {
        WebView.setWebContentsDebuggingEnabled(outLog);
    }

    /**
     * A process other than the main one keeps its web data in a folder of its own, as Android
     * requires of a second process with web views; once per process, before its first web view.
     */
    public static void initFromOtherProcess(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !Utils.isMainProcess(context)) {
            try {
                WebView.setDataDirectorySuffix(Application.getProcessName().replace(context.getPackageName(), "grobot"));
            } catch (IllegalStateException e) {
                // set already: this process has shown a web view
            }
        }
    }
}
