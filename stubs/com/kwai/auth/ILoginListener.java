// Stand-in for the Kuaishou open SDK's sign-in: hears how a sign-in ended.
package com.kwai.auth;

public interface ILoginListener {
    void onSuccess(InternalResponse response);

    void onFailed(String state, int errCode, String errMsg);

    void onCancel();
}
