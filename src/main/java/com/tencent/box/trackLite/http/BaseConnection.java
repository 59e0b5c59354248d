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
        HttpURLConnection conn = getURLConnection();
        if (conn == null) {
            mResponseMessage = "no connection";
            return null;
        }
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            Map<String, String> header = request.getHeader();
            if (header != null) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            if (request.data != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", request.getContentType());
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(request.data);
                }
            }
            mResponseCode = conn.getResponseCode();
            mResponseMessage = conn.getResponseMessage() == null ? "" : conn.getResponseMessage();
            InputStream in = mResponseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return in == null ? "" : read(in);
        } catch (IOException e) {
            mResponseMessage = String.valueOf(e.getMessage());
            return null;
        }
    }

    // estv (issue 9): the estv http library's file tasks download and upload on this connection
    /** Fetches the URL into [buffer]; true for a 200 reply, whose body it then holds. */
    public boolean download(ByteArrayWrap buffer) {
        HttpURLConnection conn = getURLConnection();
        if (conn == null) {
            mResponseMessage = "no connection";
            return false;
        }
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            mResponseCode = conn.getResponseCode();
            mResponseMessage = conn.getResponseMessage() == null ? "" : conn.getResponseMessage();
            if (mResponseCode != HttpURLConnection.HTTP_OK) {
                return false;
            }
            buffer.data = readBytes(conn.getInputStream());
            return true;
        } catch (IOException e) {
            mResponseMessage = String.valueOf(e.getMessage());
            return false;
        }
    }

    /** Posts the file's bytes to the URL; true for a 200 reply. */
    public boolean upload(File file) {
        HttpURLConnection conn = getURLConnection();
        if (conn == null) {
            mResponseMessage = "no connection";
            return false;
        }
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(readBytes(new FileInputStream(file)));
            }
            mResponseCode = conn.getResponseCode();
            mResponseMessage = conn.getResponseMessage() == null ? "" : conn.getResponseMessage();
            return mResponseCode == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            mResponseMessage = String.valueOf(e.getMessage());
            return false;
        }
    }

    private static String read(InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(InputStream in) throws IOException {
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
