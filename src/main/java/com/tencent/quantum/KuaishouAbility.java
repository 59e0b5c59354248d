/*
 * Shares one picture or video to the Kuaishou apps through the Kwai open SDK and turns the SDK's
 * asynchronous responses into onShareReturn reports. initSDK must run first, because share
 * dereferences the API object it creates. share builds an edit request and sends it from the
 * activity. The listener registered in initSDK then reads each response's error code. The
 * mShareFinished flag, shared by that listener and resumeCheck, lets a share that began but never
 * completed be reported as failed.
 */
package com.tencent.quantum;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.kwai.opensdk.sdk.model.base.BaseResp;
import com.kwai.opensdk.sdk.model.base.OpenSdkConfig;
import com.kwai.opensdk.sdk.model.postshare.PostShareMediaInfo;
import com.kwai.opensdk.sdk.model.postshare.SinglePictureEdit;
import com.kwai.opensdk.sdk.model.postshare.SingleVideoEdit;
import com.kwai.opensdk.sdk.openapi.IKwaiAPIEventListener;
import com.kwai.opensdk.sdk.openapi.IKwaiOpenAPI;
import com.kwai.opensdk.sdk.openapi.KwaiOpenAPI;

import java.util.ArrayList;

public class KuaishouAbility extends SocialAbility {
    public static final String LOG_TAG = "QD_KUAISHOU_ABLITIES";
    private IKwaiOpenAPI mKwaiOpenAPI;
    /**
     * Starts true so resumeCheck reports nothing before any share has begun; only the listener and
     * resumeCheck change it.
     */
    private boolean mShareFinished = true;

    public KuaishouAbility(Activity activity, boolean enableLog) {
        super(activity, enableLog);
    }

    public void initSDK(boolean enableLog) {
        this.mKwaiOpenAPI = new KwaiOpenAPI(this.context);
        // Sends the user to an app market when the target app is missing or too old, starts it
        // with new-task and clear-task flags, and hides the SDK's own loading view.
        OpenSdkConfig openSdkConfig = (new OpenSdkConfig.Builder()).setGoToMargetAppNotInstall(true).setGoToMargetAppVersionNotSupport(true).setSetNewTaskFlag(true).setSetClearTaskFlag(true).setShowDefaultLoading(false).build();
        this.mKwaiOpenAPI.setOpenSdkConfig(openSdkConfig);
        this.mKwaiOpenAPI.addKwaiAPIEventListerer(new IKwaiAPIEventListener() {
            public void onRespResult(@NonNull BaseResp baseResp) {
                Log.i("QD_KUAISHOU_ABLITIES", "error:" + baseResp.errorCode + " msg:" + baseResp.errorMsg + " transaction:" + baseResp.transaction);
                if (baseResp.errorCode == -1005) {
                    KuaishouAbility.onShareReturn(false, 2, baseResp.errorCode);
                }

                // Code 1 marks a share as in progress; a later code 100 clears it, and a -1005
                // response reports failure without touching the flag.
                if (baseResp.errorCode == 1) {
                    KuaishouAbility.this.mShareFinished = false;
                }

                if (baseResp.errorCode == 100) {
                    KuaishouAbility.this.mShareFinished = true;
                    KuaishouAbility.onShareReturn(true, 0, baseResp.errorCode);
                }

            }
        });
    }

    /**
     * Example: after a response with code 1 and none with 100, the flag is false, so this reports
     * onShareReturn(false, 7, 1) once and resets the flag, and a second call reports nothing.
     */
    public void resumeCheck() {
        if (!this.mShareFinished) {
            this.mShareFinished = true;
            onShareReturn(false, 7, 1);
        }

    }

    public void setProviderPermission(Uri uri) {
        // Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, giving each listed client package read
        // access to the shared file's URI.
        this.context.grantUriPermission("com.smile.gifmaker", uri, 1);
        this.context.grantUriPermission("com.kuaishou.nebula", uri, 1);
        this.context.grantUriPermission("com.kuaishou.nebula.lite", uri, 1);
        this.context.grantUriPermission("com.kuaishou.nebula.lite.huawei", uri, 1);
        this.context.grantUriPermission("com.kuaishou.nebula.lite.vivo", uri, 1);
    }

    /**
     * Only types 1 and 3 send a request; any other type sends nothing, yet every path returns 0,
     * so the outcome comes only through the listener.
     */
    public int share(String multimediaPath, int shareType, String title, String mExtraInfo, String mTag, String tags, String extra) {
        if (shareType == 1) {
            SinglePictureEdit.Req req = new SinglePictureEdit.Req();
            req.sessionId = this.mKwaiOpenAPI.getOpenAPISessionId();
            req.transaction = "SinglePictureEdit";
            req.setPlatformArray(new String[]{"kwai_app", "nebula_app"});
            req.mediaInfo = new PostShareMediaInfo();
            ArrayList<String> multiMediaAssets = new ArrayList();
            multiMediaAssets.add(this.convertToProvider(multimediaPath));
            req.mediaInfo.mMultiMediaAssets = multiMediaAssets;
            req.mediaInfo.mTag = mTag;
            req.mediaInfo.mExtraInfo = mExtraInfo;
            req.thirdExtraInfo = "third info";
            this.mKwaiOpenAPI.sendReq(req, this.activity);
        } else if (shareType == 3) {
            SingleVideoEdit.Req videoReq = new SingleVideoEdit.Req();
            videoReq.sessionId = this.mKwaiOpenAPI.getOpenAPISessionId();
            videoReq.transaction = "SingleVideoEdit";
            videoReq.setPlatformArray(new String[]{"kwai_app", "nebula_app"});
            videoReq.mediaInfo = new PostShareMediaInfo();
            ArrayList<String> multiMediaAssets = new ArrayList();
            multiMediaAssets.add(this.convertToProvider(multimediaPath));
            videoReq.mediaInfo.mMultiMediaAssets = multiMediaAssets;
            this.mKwaiOpenAPI.sendReq(videoReq, this.activity);
        }

        return 0;
    }
}
