package com.tencent.box.trackLite.http;

import java.util.Map;

/**
 * One request as a connection sends it: a POST of data with the content type when data is set,
 * else a GET; the header entries become request headers.
 */
public abstract class HttpBasicRequest {

    public byte[] data;

    /**
     * When the request was sent, in seconds.
     */
    private long requestTime;

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public abstract Map<String, String> getHeader();

    public abstract String getUrl();

    public abstract String getContentType();

    public abstract HttpResponseHandler getResponseHandler();
}
