// Stand-in for the QQ open SDK's entry point: a share is handed on to the QQ app as a plain send
// intent (title, summary, link and image address, those given, as its text); there is no QQ login
// or server.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void setIsPermissionGranted(boolean granted) {
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, "QQ");
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, "Qzone");
    }

    private void share(Activity activity, Bundle params, String target) {
        StringBuilder text = new StringBuilder();
        for (String key : new String[]{"title", "summary", "targetUrl", "imageUrl"}) {
            Object value = params.get(key);
            if (value != null && !value.toString().isEmpty()) {
                text.append(text.length() == 0 ? "" : "\n").append(value);
            }
        }
        activity.startActivity(new Intent(Intent.ACTION_SEND).setPackage("com.tencent.mobileqq").setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text.toString()).putExtra("appId", appId).putExtra("target", target));
    }
}
