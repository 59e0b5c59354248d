package com.tencent.estv.http;

/**
 * The outcome of an HttpFileTask: the downloaded bytes, or the code and message of the failure.
 */
public interface HttpFileCallback {

    void onSuccess(byte[] data);

    void onFail(int code, String errorMsg);
}
