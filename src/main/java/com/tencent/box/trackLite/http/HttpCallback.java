package com.tencent.box.trackLite.http;

/**
 * The outcome of an HttpTask: the body of a 200 reply, or the code and message of anything else.
 */
public interface HttpCallback {

    void onSuccess(String response);

    void onFail(int code, String msg);
}
