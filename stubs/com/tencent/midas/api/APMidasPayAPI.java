// Stand-in for the Midas payment SDK (billing): there is no payment service here, so every
// payment answers unpaid (an error result) and nothing is charged.
package com.tencent.midas.api;

import android.app.Activity;

import com.tencent.midas.api.request.APMidasGoodsRequest;

public class APMidasPayAPI {
    private static String env = "release";

    public static void setEnv(String environment) {
        env = environment;
    }

    public static void setLogEnable(boolean enable) {
    }

    public static void launchPay(Activity activity, APMidasGoodsRequest request, IAPMidasPayCallBack callBack) {
        APMidasResponse response = new APMidasResponse();
        response.resultCode = -1;
        response.resultMsg = "no payment service (" + env + "): " + request.saveValue + " of " + request.offerId + " unpaid";
        callBack.MidasPayCallBack(response);
    }
}
