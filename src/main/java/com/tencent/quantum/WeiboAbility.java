/*
 * Shares text, optionally with one image or one video, to Weibo through the Weibo SDK and forwards
 * the outcome to onShareReturn. initSDK registers the app and creates the ShareCallback instance.
 * share then builds a WeiboMultiMessage and hands it to the SDK from the activity. The result
 * comes back as an intent, which the caller passes to doResultIntent so the SDK can call
 * ShareCallback's onComplete, onError or onCancel. A registration failure is also reported through
 * onShareReturn.
 */
package com.tencent.quantum;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.sina.weibo.sdk.api.MultiImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoSourceObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.SdkListener;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;

import java.util.ArrayList;

public class WeiboAbility extends SocialAbility {
    private static final String APP_KY = "YOUR_WEIBO_APP_KEY";
    private static final String REDIRECT_URL = "";
    private static final String SCOPE = "statuses/share";
    public static final String LOG_TAG = "QD_WEIBO_ABLITIES";

    private ShareCallback shareCallback;
    private IWBAPI mWBAPI;

    /**
     * Static nested class, so it holds no reference to the outer instance; it reaches
     * onShareReturn and the status constants as static members.
     */
    private static class ShareCallback implements WbShareCallback {

        @Override
        public void onComplete() {
            Log.i(LOG_TAG, "Share Success:");
            onShareReturn(true, SUCCESS, SUCCESS);
        }

        @Override
        public void onError(UiError uiError) {
            Log.i(LOG_TAG, "Share falied. errno: " + uiError.errorCode + " detail: " + uiError.errorDetail + " msg: " + uiError.errorMessage);
            onShareReturn(false, SHARESOCIAL_ERR_SDK_INTERNAL, uiError.errorCode);
        }

        @Override
        public void onCancel() {
            Log.i(LOG_TAG, "Share User Cancel:");
            onShareReturn(false, SHARESOCIAL_ERR_USER_CANCEL, 1);
        }
    }

    public WeiboAbility(Activity activity, boolean enableLog) {
        super(activity, enableLog);
    }


    public void doResultIntent(Intent data) {
        Log.i(LOG_TAG, "Share return" + data);
        // Both fields are set only in initSDK, so before it runs the intent is dropped and no
        // result is reported.
        if (this.mWBAPI != null && this.shareCallback != null) {
            this.mWBAPI.doResultIntent(data, this.shareCallback);
        }

    }

    public void initSDK(boolean enableLog) {
        AuthInfo authInfo = new AuthInfo(this.context, APP_KY, REDIRECT_URL, SCOPE);
        this.mWBAPI = WBAPIFactory.createWBAPI(this.context);
        this.mWBAPI.registerApp(this.context, authInfo, new SdkListener() {
            public void onInitSuccess() {
                Log.i(WeiboAbility.LOG_TAG, "init Success:");
            }

            public void onInitFailure(Exception e) {
                Log.i(WeiboAbility.LOG_TAG, "init Failed: " + e);
                WeiboAbility.onShareReturn(false, SHARESOCIAL_ERR_SDK_INTERNAL, 1);
            }
        });
        this.shareCallback = new ShareCallback();
    }

    public void setProviderPermission(Uri uri) {
        this.context.grantUriPermission("com.sina.weibo", uri, 1);
        this.context.grantUriPermission("com.sina.weibolite", uri, 1);
    }

    public int share(String multimediaPath, int shareType, String title, String content, String tag, String tags, String extra) {
        // mWBAPI is dereferenced without a check, so initSDK must run first. When Weibo is not
        // installed, the failure is reported through onShareReturn and 2 is returned instead of
        // SUCCESS.
        if (!this.mWBAPI.isWBAppInstalled()) {
            Log.i(LOG_TAG, "weibo is not installed:");
            onShareReturn(false, SHARESOCIAL_ERR_NOT_INSTALL, 1);
            return 2;
        } else {
            WeiboMultiMessage weiboMultiMessage = new WeiboMultiMessage();
            TextObject textObject = new TextObject();
            // Each '#'-separated tag is wrapped as #tag# after the content: content "Hi" with tag
            // "a#b" splits to [a, b], joins to "a# #b" and gives "Hi#a# #b#". An empty tag leaves
            // the content alone, and tag must not be null.
            textObject.text = tag.isEmpty() ? content : content + "#" + String.join("# #", tag.split("#")) + "#";
            textObject.title = title;
            weiboMultiMessage.textObject = textObject;
            // Runs only for types that attach media, so no file is copied for types that attach no
            // media. Those types share only the text.
            Uri uri = (shareType == SHARE_IMAGE || shareType == SHARE_VIDEO) ? convertToProviderUri(multimediaPath) : null;

            if (shareType == SHARE_IMAGE) {
                MultiImageObject imageObject = new MultiImageObject();
                ArrayList<Uri> imageList = new ArrayList();
                imageList.add(uri);
                imageObject.imageList = imageList;
                weiboMultiMessage.multiImageObject = imageObject;
            } else if (shareType == SHARE_VIDEO) {
                VideoSourceObject videoSourceObject = new VideoSourceObject();
                videoSourceObject.videoPath = uri;
                weiboMultiMessage.videoSourceObject = videoSourceObject;
            }

            // SUCCESS here means only that the message was handed to the SDK; the share result
            // arrives later through doResultIntent.
            this.mWBAPI.shareMessage(this.activity, weiboMultiMessage, true);
            return SUCCESS;
        }
    }
}
