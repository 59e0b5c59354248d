/*
 * Runs a Bilibili OAuth login inside a bare activity and hands the result to the listener held by
 * BilibiliToken.INSTANCE. onCreate builds the OAuthManager from the client id and package name,
 * registers the code callback and starts the flow. Activity results are forwarded to the manager,
 * and the callback closes the activity once the outcome is reported.
 */
package com.tencent.icreate_bilibili;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bilibili.lib.accountoauth.OAuthManager;

public class BiliBiliAuthActivity extends Activity {

    private OAuthManager mManager;


    /**
     * Also finishes the manager whichever path closes the activity; the null check covers a finish
     * before onCreate has assigned it.
     */
    @Override
    public void finish() {
        super.finish();
        if (mManager != null) {
            mManager.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mManager != null) {
            mManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mManager = new OAuthManager(this, BilibiliConstant.INSTANCE.getClientId(), getPackageName());
        mManager.setOAuthCallback(new OAuthManager.IOauthCallback() {
            @Override
            public void onGetCode(String code, String backCode) {
                Log.e("BiliBiliAuthActivity","code=="+code);
                final BilibiliToken.BilibiliCodeUpdateListener authListener = BilibiliToken.INSTANCE.getAuthListener();
                // With no listener there is nothing to report, so the activity closes and returns
                // here.
                if(authListener == null){
                    Log.e("BiliBiliAuthActivity","authListener is null");
                    BiliBiliAuthActivity.this.finish();
                    return;
                }

                //返回结果不为空且不为空字符串，才回调授权成功
                if (code != null && !code.isEmpty()) {
                    authListener.onCodeUpdate(code);
                } else {
                    authListener.onFailed(-888,(backCode == null ? "" : backCode));
                }
                BiliBiliAuthActivity.this.finish();
            }
        });
        mManager.startOauth();
    }
}
