/*
 * Gets a reply's status code together with its body text.
 */
package com.tencent.box.trackLite.http;

public interface HttpResponseHandler {

    void onResponse(int code, String response);
}
