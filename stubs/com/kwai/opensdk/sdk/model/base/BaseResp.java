// Stand-in for the Kuaishou open SDK: the answer to a request (-1005: the app is not installed;
// 1: handed on to the app).
package com.kwai.opensdk.sdk.model.base;

public class BaseResp {
    public int errorCode;
    public String errorMsg;
    public String transaction;

    public BaseResp(int errorCode, String errorMsg, String transaction) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.transaction = transaction;
    }
}
