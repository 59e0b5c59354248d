/*
 * Response envelope: a result code, where 0 means success, and payload data.
 */
package com.tencent.estv.ves.httprequest.bean;

public class BaseResp<T> {
    public int result;
    public T data;

    public boolean isSuccessful() {
        return result == 0;
    }
}
