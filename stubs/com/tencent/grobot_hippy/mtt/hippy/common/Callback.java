// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// the answer to an asynchronous engine call.
package com.tencent.grobot_hippy.mtt.hippy.common;

public interface Callback<T> {
    void callback(T result, Throwable error);
}
