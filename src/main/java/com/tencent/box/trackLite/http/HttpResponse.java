/*
 * A reply's status code, message and body, as public fields.
 */
package com.tencent.box.trackLite.http;

public class HttpResponse {
    public int code;
    public String msg;
    public String response;
}
