/*
 * Callback that receives either the parsed response data or an error code and message.
 */
package com.tencent.estv.ves.httprequest;

public interface BaseResult<T> {
    public void onResult(T result);

    public void onError(int code, String message);
}
