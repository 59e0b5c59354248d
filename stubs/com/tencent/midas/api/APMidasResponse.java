// Stand-in for the Midas payment SDK: how a payment ended (0 paid, -1 error, 2 cancelled, 3 bad
// parameters).
package com.tencent.midas.api;

public class APMidasResponse {
    public int resultCode;
    public String resultMsg;
}
