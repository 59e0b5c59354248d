// Stand-in for the Douyin open SDK: the answer to a request that the host app serves.
package com.bytedance.sdk.open.aweme.core;

public interface OpenCallback<T> {
    void onSuccess(T result);

    void onFail(int code, String msg);
}
