// Stand-in for the XHS share SDK: the outcome of registering the app.
package com.xingin.xhssharesdk.callback;

public interface XhsShareRegisterCallback {
    void onSuccess();

    void onError(int errorCode, String errorMsg, Exception exception);
}
