/*
 * Abstract FrameLayout that is also a HippyViewBase, giving one type for web view implementations.
 * Its four constructors pass straight through to FrameLayout's matching constructors. Subclasses
 * supply the web behaviour: loading a URL, setting a background colour, adding a jump item from an
 * id and data, calling a JavaScript function by name, and exposing a Java object to scripts under
 * a name.
 */
package com.tencent.grobot.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.grobot_hippy.mtt.hippy.uimanager.HippyViewBase;

public abstract class NBWebViewBase extends FrameLayout implements HippyViewBase {

    public NBWebViewBase(@NonNull final Context context) {
        super(context);
    }

    public NBWebViewBase(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    public NBWebViewBase(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NBWebViewBase(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public abstract void loadUrl(final String url);

    public abstract void bgColor(final int color);

    public abstract void addJumpItem(final String itemId, final String data);

    public abstract void callJs(final String funcName);

    public abstract void addJavascriptInterface(@NonNull final Object object, @NonNull final String name);

}
