// Stand-in for the SDK's web view on the TBS (X5) browser engine. TBS is not in this build, so
// WebViews never selects it; it is the embedded web view.
package com.tencent.grobot.tbs.nb.component;

import android.content.Context;
import android.util.AttributeSet;

public class NBWebView extends com.tencent.grobot.embed.nb.component.NBWebView {
    public NBWebView(Context context) {
        super(context);
    }

    public NBWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
