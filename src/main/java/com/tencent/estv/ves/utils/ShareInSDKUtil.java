package com.tencent.estv.ves.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

/*
    ShareInSDKUtil
    通过游戏内的QQ SDK分享 (reached by reflection, as the game may not ship it)
 */

public class ShareInSDKUtil {

    /**
     * Shares a web page to Qzone (scene 1) or to a QQ chat (scene 2); other scenes share nothing.
     * Throws when the QQ SDK is missing or the share fails, so that the caller can report it.
     */
    public static void sendToQQ(Activity activity, int scene, String appId, String title, String summary,
                                String targetUrl, String imageUrl) throws Exception {
        if (scene != 1 && scene != 2) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("title", title);
        bundle.putString("summary", summary);
        bundle.putString("targetUrl", targetUrl);
        if (scene == 1) {
            // Qzone takes a list of images
            ArrayList<String> images = new ArrayList<>();
            if (!TextUtils.isEmpty(imageUrl)) {
                images.add(imageUrl);
            }
            bundle.putStringArrayList("imageUrl", images);
        } else {
            bundle.putString("imageUrl", imageUrl);
        }

        Class<?> tencent = Class.forName("com.tencent.tauth.Tencent");
        Object api = tencent.getDeclaredMethod("createInstance", String.class, Context.class).invoke(null, appId, activity);
        tencent.getDeclaredMethod("setIsPermissionGranted", Boolean.TYPE).invoke(api, true);
        Class<?> listenerClass = Class.forName("com.tencent.tauth.IUiListener");
        // the share's outcome is not waited for
        Object listener = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass},
                (proxy, method, args) -> null);
        Method share = tencent.getDeclaredMethod(scene == 1 ? "shareToQzone" : "shareToQQ", Activity.class, Bundle.class, listenerClass);
        share.invoke(api, activity, bundle, listener);
    }
}
