// Stand-in for the XHS share SDK: the outcome of a shared note.
package com.xingin.xhssharesdk.callback;

public interface XhsShareCallback {
    void onSuccess(String sessionID);

    void onError(String sessionID, int errorCode, String errorMsg, Throwable e);

    void onError2(String sessionID, int newErrorCode, int oldErrorCode, String errorMsg, Throwable e);
}
