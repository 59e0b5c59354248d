// Stand-in for the Midas payment SDK: hears how a payment ended, or that the login has expired.
package com.tencent.midas.api;

public interface IAPMidasPayCallBack {
    void MidasPayCallBack(APMidasResponse response);

    void MidasPayNeedLogin();
}
