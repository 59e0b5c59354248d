/*
 * Starts a Midas goods purchase for a plugin call and reports the outcome through the base class
 * callback. call reads the request JSON and merges it with account data from
 * MSDKUtil.getMidasParam into an APMidasGoodsRequest. It then posts the launch to the main thread,
 * and the payment SDK's callback later maps its result codes into a JSON reply. The starter's
 * context must be an Activity; otherwise call fails at once with -1.
 */
package com.tencent.estv.livesdk.gameproc.callmethod;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.estv.livesdk.IPluginController;
import com.tencent.estv.livesdk.service.ESTPluginStarter;
import com.tencent.estv.ves.utils.L;
import com.tencent.estv.livesdk.utils.MSDKUtil;
import com.tencent.midas.api.APMidasPayAPI;
import com.tencent.midas.api.APMidasResponse;
import com.tencent.midas.api.IAPMidasPayCallBack;
import com.tencent.midas.api.request.APMidasGoodsRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Midas支付
 *
 */

public class MidasPayCaller extends BaseGameCaller {
    private final String TAG = "MidasPayCaller";

    public MidasPayCaller(String callId, IPluginController controller) {
        super(callId, controller);
    }

    @Override
    public void call(String json, byte[] bytes) {
        // Only JSONException is caught here; other runtime exceptions propagate out of call.
        try {
            Context context = ESTPluginStarter.getInstance().getContext();
            if (context instanceof Activity) {
                final Activity activity = (Activity) context;
                final JSONObject jsonObject = new JSONObject(json);
                // A missing num yields 0, which is sent as saveValue "0".
                int num = jsonObject.optInt("num");
                MidasParam midasParam = MSDKUtil.getMidasParam();
                final APMidasGoodsRequest goodsRequest = new APMidasGoodsRequest();

                goodsRequest.tokenType = 1;
                goodsRequest.offerId = jsonObject.optString("offerId");
                goodsRequest.openId = midasParam.openId;
                goodsRequest.openKey = midasParam.openKey;

                // Session fields depend on the MSDK generation. Under v3 they follow accountType
                // "1" or "2", and any other accountType leaves both fields unset.
                if (midasParam.isV3) {
                    L.d(TAG, "msdk is v3");
                    if ("1".equals(jsonObject.optString("accountType"))) {
                        goodsRequest.sessionType = "kp_actoken";
                        goodsRequest.sessionId = "openid";
                    } else if ("2".equals(jsonObject.optString("accountType"))) {
                        goodsRequest.sessionType = "wc_actoken";
                        goodsRequest.sessionId = "hy_gameid";
                    }
                } else {
                    L.d(TAG, "msdk is v5");
                    goodsRequest.sessionType = "itop";
                    goodsRequest.sessionId = "itopid";
                }

                // Zone falls back to "1" when the request omits zone_id.
                goodsRequest.zoneId = jsonObject.optString("zone_id", "1");
                goodsRequest.pf = midasParam.pf;
                goodsRequest.pfKey = midasParam.pfKey;
                goodsRequest.acctType = "common";
                goodsRequest.goodsTokenUrl = jsonObject.optString("url_params");
                //道具数量
                goodsRequest.saveValue = num +"";

                // 设置可变支付功能
                goodsRequest.isCanChange = false;

                //test环境
                if (jsonObject.optBoolean("Debug")) {
                    APMidasPayAPI.setEnv("test");
                    APMidasPayAPI.setLogEnable(true);
                }

                // 支付进入
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        APMidasPayAPI.launchPay(activity, goodsRequest, new IAPMidasPayCallBack() {
                            @Override
                            public void MidasPayCallBack(APMidasResponse response) {

                                L.d(TAG, "支付sdk回调应用:" + response.resultCode + "," + response.resultMsg);
                                // SDK codes map to plugin codes: 0 stays 0, 2 (cancel) becomes -1,
                                // and -1, 3 or any other code becomes -2. The outer callback code
                                // from this path is always 0, with the real result inside the
                                // JSON.
                                switch (response.resultCode) {
                                    case 0:
                                        L.e(TAG, "支付成功");
                                        callPluginMidasPayForGoodsBack(0, response.resultMsg);
                                        break;
                                    case -1:
                                        L.e(TAG, "支付出错");
                                        callPluginMidasPayForGoodsBack(-2, response.resultMsg);
                                        break;
                                    case 2:
                                        L.e(TAG, "用户取消");
                                        callPluginMidasPayForGoodsBack(-1, response.resultMsg);
                                        break;
                                    case 3:
                                        L.e(TAG, "参数错误");
                                        callPluginMidasPayForGoodsBack(-2, response.resultMsg);
                                        break;
                                    default:
                                        L.e(TAG, "支付其他问题：" + response.resultCode);
                                        callPluginMidasPayForGoodsBack(-2, response.resultMsg);
                                        break;
                                }

                            }

                            // openid/openKey 过期或失效
                            @Override
                            public void MidasPayNeedLogin() {
                                L.e(TAG, "登录票据过期，请重新登录");
                                // Unlike payment results, an expired login goes out directly as
                                // callback code -1 with a plain message rather than wrapped JSON.
                                callback(-1, "MidasPayNeedLogin");
                            }
                        });
                    }
                });

            } else {
                callback(-1, "context is not activity");
            }
        } catch (JSONException e) {
            String msg = "exception: " + e.getMessage();
            callback(-1, msg);
        }
    }

    /**
     * Builds {"resultCode":..,"resultMsg":..}; e.g. a user cancel sends callback(0,
     * {"resultCode":-1,...}). Any throwable while building or sending is swallowed, and then no
     * reply goes out.
     */
    private void callPluginMidasPayForGoodsBack(int resCode, String msg) {
        try {
            JSONObject json = new JSONObject();
            json.put("resultCode", resCode);
            json.put("resultMsg", msg);
            L.e(TAG, "callPluginMidasPayForGoodsBack :" + json);
            callback(0, json.toString());
        } catch (Throwable e) {
        }
    }
}
