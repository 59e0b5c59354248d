// Stand-in for the Weibo open SDK. Registering needs an app key. A post is handed on to the Weibo
// app (com.sina.weibo) as a share intent for a result, with its title, text and media URIs; the
// reply intent that comes back means the post went out, no reply that it was cancelled.
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareCallback;

import java.util.ArrayList;

public class WBAPIFactory {
    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static final int SHARE_REQUEST_CODE = 10001;

    public static IWBAPI createWBAPI(final Context context) {
        return new IWBAPI() {
            @Override
            public void registerApp(Context ctx, AuthInfo authInfo, SdkListener listener) {
                if (authInfo.appKey == null || authInfo.appKey.isEmpty()) {
                    listener.onInitFailure(new IllegalArgumentException("no app key"));
                } else {
                    listener.onInitSuccess();
                }
            }

            @Override
            public boolean isWBAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            // clientOnly is ignored and the Weibo app is always targeted; the Weibo SDK can share
            // on the web when it is false.
            @Override
            public void shareMessage(Activity activity, WeiboMultiMessage message, boolean clientOnly) {
                ArrayList<Uri> media = new ArrayList<>();
                if (message.multiImageObject != null) {
                    media.addAll(message.multiImageObject.imageList);
                }
                if (message.videoSourceObject != null) {
                    media.add(message.videoSourceObject.videoPath);
                }
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                        .setPackage(WEIBO_PACKAGE)
                        .setType(message.videoSourceObject != null ? "video/*" : "image/*")
                        .putExtra(Intent.EXTRA_TITLE, message.textObject.title)
                        .putExtra(Intent.EXTRA_TEXT, message.textObject.text)
                        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, media)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivityForResult(intent, SHARE_REQUEST_CODE);
            }

            // Any reply counts as success here and onError is never called; the Weibo SDK reads
            // the reply's error code to choose complete, cancel or error.
            @Override
            public void doResultIntent(Intent data, WbShareCallback callback) {
                if (data != null) {
                    callback.onComplete();
                } else {
                    callback.onCancel();
                }
            }
        };
    }
}
