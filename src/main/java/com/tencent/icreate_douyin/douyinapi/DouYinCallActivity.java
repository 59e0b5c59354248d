package com.tencent.icreate_douyin.douyinapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.i.a.a_2;
import com.bytedance.sdk.open.aweme.i.b.b;
import com.bytedance.sdk.open.aweme.m.c;
import com.bytedance.sdk.open.douyin.d;
import com.tencent.icreate_douyin.DouYinClientListener;
import com.tencent.icreate_douyin.DouYinLoginListener;
import com.tencent.icreate_douyin.DouYinShare;

/**
 * Receives Douyin SDK callback intents. Every response and every bad intent ends in finish(), so
 * the activity never outlives one callback.
 */
public class DouYinCallActivity extends Activity implements a_2 {
    public static String TAG="DouYinCallActivity";

    com.bytedance.sdk.open.douyin.e.a_2 douYinOpenApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        douYinOpenApi = d.a(this);
        // Passes the launching intent to the SDK, which calls back onReq, onResp or onErrorIntent
        // on this activity.
        douYinOpenApi.b(getIntent(), this);
    }

    @Override
    public void onReq(com.bytedance.sdk.open.aweme.i.b.a_2 req) {
    }

    @Override
    public void onResp(b resp) {
        // 4: share response
        if (resp.getType() == 4)
        {
            c shareResp = (c) resp;
            Log.e(TAG,"分享失败,errorCode: " +shareResp.errorCode+",subcode:"+shareResp.b+" Error Msg : " + shareResp.errorMsg);
            DouYinClientListener clientListener = DouYinShare.INSTANCE.getClientListener();
            if(clientListener!=null){
                // errorCode 0 means success. Otherwise the decision uses the subcode in field b,
                // not errorCode.
                if(shareResp.errorCode == 0){
                    clientListener.onSuccess();
                }
                else{
                    int subcode = shareResp.b;
                    //20013代表停留在抖音页面，并取消
                    if(subcode == 20013){
                        clientListener.onCancel(shareResp.errorMsg);
                    }
                    else{
                        // The listener receives the subcode as its error code, not errorCode.
                        clientListener.onFailed(shareResp.b, shareResp.errorMsg);
                    }
                }
            }
        }
        // 2: authorization response
        if(resp.getType() == 2) {
            Authorization.Response res = (Authorization.Response) resp;
            DouYinLoginListener loginListener = DouYinShare.INSTANCE.getLoginListener();
            // Success is read from isSuccess(), not from the share-style errorCode check above.
            // The log lines run even when no listener is set.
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
        // Also reached for response types that neither branch handles, so they close the activity
        // without any callback.
        finish();
    }

    @Override
    public void onErrorIntent(Intent intent) {
        Log.e(TAG,"intent出错啦");
        finish();
    }
}
