package com.tencent.box.trackLite.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends one request on the URL connection of a subclass and keeps the reply's code and message.
 * An error reply's body is read too; a request that fails before a reply leaves code -1.
 */
public abstract class BaseConnection {

    private static final int TIMEOUT_MS = 10 * 1000;

    private int mResponseCode = -1;
    private String mResponseMessage = "";

    protected abstract HttpURLConnection getURLConnection();

    public String doRequest(HttpBasicRequest request) {
        byte[] body = send(request.getHeader(), request.getContentType(), request.data);
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    // estv: the estv http library's file tasks download and upload on this connection
    /** Fetches the URL into [buffer]; true for a 200 reply, whose body it then holds. */
    public boolean download(ByteArrayWrap buffer) {
        buffer.data = send(null, null, null);
        return mResponseCode == HttpURLConnection.HTTP_OK;
    }

    /** Posts the file's bytes to the URL; true for a 200 reply. */
    public boolean upload(File file) {
        try {
            send(null, "application/octet-stream", read(new FileInputStream(file)));
        } catch (IOException e) {
            mResponseMessage = String.valueOf(e.getMessage());
            return false;
        }
        return mResponseCode == HttpURLConnection.HTTP_OK;
    }

    /** A POST of data with its content type when data is set, else a GET; the reply's body, or null. */
    private byte[] send(Map<String, String> header, String contentType, byte[] data) {
        HttpURLConnection conn = getURLConnection();
        if (conn == null) {
            mResponseMessage = "no connection";
            return null;
        }
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (header != null) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            if (data != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(data);
                }
            }
            mResponseCode = conn.getResponseCode();
            mResponseMessage = conn.getResponseMessage() == null ? "" : conn.getResponseMessage();
            InputStream in = mResponseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return in == null ? new byte[0] : read(in);
        } catch (IOException e) {
            mResponseMessage = String.valueOf(e.getMessage());
            return null;
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getResponseMessage() {
        return mResponseMessage;
    }

    public void disconnect() {
        HttpURLConnection conn = getURLConnection();
        if (conn != null) {
            conn.disconnect();
        }
    }
}
