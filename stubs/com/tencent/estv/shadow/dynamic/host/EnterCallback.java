// Stand-in for the relocated Shadow plugin framework, as this SDK customised it: what a plugin
// manager reports about one request (the loading view, completion, an error, what it loaded).
package com.tencent.estv.shadow.dynamic.host;

import android.view.View;

import java.util.Map;

public interface EnterCallback {
    void onShowLoadingView(View view);

    void onCloseLoadingView();

    void onEnterComplete();

    void onEnterError(String errMsg);

    void onLoadComplete(Map<String, Object> result);
}
