package com.tencent.box.trackLite.http;

/**
 * The bytes a download filled in (estv's file task reads them).
 */
public class ByteArrayWrap {
    public byte[] data;
}
