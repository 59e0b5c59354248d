/*
 * One file request's outcome: success flag, bytes, code and message.
 */
package com.tencent.estv.http;

public class HttpFileResponse {
    public boolean result;
    public byte[] file;
    public int code;
    public String msg;
}
