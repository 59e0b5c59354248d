/*
 * Receives Douyin open-platform callbacks for share and authorization and relays them to the
 * listeners held by DouYinShare.INSTANCE. onCreate creates the API client and passes it the
 * launching intent, which the SDK answers through onResp or onErrorIntent on this handler. Each of
 * those ends by finishing the activity, so it lives for a single callback.
 */
package com.tencent.icreate_douyin.douyinapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.tencent.icreate_douyin.DouYinClientListener;
import com.tencent.icreate_douyin.DouYinLoginListener;
import com.tencent.icreate_douyin.DouYinShare;

public class DouYinCallActivity extends Activity implements IApiEventHandler {
    public static String TAG="DouYinCallActivity";

    DouYinOpenApi douYinOpenApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        douYinOpenApi = DouYinOpenApiFactory.create(this);
        douYinOpenApi.handleIntent(getIntent(), this);
    }

    /**
     * Incoming requests are ignored.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    /**
     * Only response types 4 and 2 are acted on; any other type just finishes the activity. A
     * missing listener drops the result silently.
     */
    @Override
    public void onResp(BaseResp resp) {
        // 4: share response
        if (resp.getType() == 4)
        {
            Share.Response shareResp = (Share.Response) resp;
            Log.e(TAG,"分享失败,errorCode: " +shareResp.errorCode+",subcode:"+shareResp.subErrorCode+" Error Msg : " + shareResp.errorMsg);
            DouYinClientListener clientListener = DouYinShare.INSTANCE.getClientListener();
            if(clientListener!=null){
                // errorCode 0 means success; otherwise subErrorCode 20013 is reported as a cancel
                // with the message, and every other sub code goes to onFailed with that code and
                // message.
                if(shareResp.errorCode == 0){
                    clientListener.onSuccess();
                }
                else{
                    int subcode = shareResp.subErrorCode;
                    //20013代表停留在抖音页面，并取消
                    if(subcode == 20013){
                        clientListener.onCancel(shareResp.errorMsg);
                    }
                    else{
                        clientListener.onFailed(shareResp.subErrorCode, shareResp.errorMsg);
                    }
                }
            }
        }
        // 2: authorization response
        if(resp.getType() == 2) {
            Authorization.Response res = (Authorization.Response) resp;
            DouYinLoginListener loginListener = DouYinShare.INSTANCE.getLoginListener();
            // Success passes authCode to the listener; failure passes state, errorCode and
            // errorMsg. Both branches log the granted permissions.
            if(resp.isSuccess()){
                if(loginListener!=null){
                    loginListener.onSuccess(res.authCode);
                }
                //授权成功，获得在 Response 中得到授权码和授权作用域
                Log.e(TAG,"授权成功，获得权限：" + res.grantedPermissions);
            }
            else {
                if(loginListener!=null){
                    loginListener.onFailed(res.state, res.errorCode , res.errorMsg);
                }
                Log.e(TAG,"授权失败" + res.grantedPermissions);
            }
        }
        finish();
    }

    @Override
    public void onErrorIntent(Intent intent) {
        Log.e(TAG,"intent出错啦");
        finish();
    }
}
