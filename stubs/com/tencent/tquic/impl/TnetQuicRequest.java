// Stand-in for the QUIC engine's request: there is no QUIC stack here, so it carries the request
// over plain HTTP (OkHttp) on its own thread and hands the raw reply (status line, headers, blank
// line, body) to the callback as the engine would: onConnect, onDataRecv, onComplete(0), or
// onClose(code, message) when the exchange fails. Its times count from the send: to the connection,
// to the response headers, to the whole reply.
package com.tencent.tquic.impl;

import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The mode argument is ignored, and each send builds a fresh OkHttp client on a new thread;
 * Destroy does nothing, so it cancels nothing. A ":method" header picks the method (GET
 * otherwise), and other headers starting with ":" are dropped. Only requests that are neither GET
 * nor HEAD send a body: the first bodyLen bytes, typed by Content-Type. onHeaderRecv is never
 * called, because the whole body is buffered and arrives in a single onDataRecv. GetTnetStates
 * always reports mIsQUIC and mIs0rtt as false.
 */
public class TnetQuicRequest {
    public abstract static class Callback {
        public abstract void onConnect(int errorCode);

        public abstract void onNetworkLinked();

        public abstract void onHeaderRecv(String header);

        public abstract void onDataRecv(byte[] bytes);

        public abstract void onComplete(int statusCode);

        public abstract void onClose(int errorCode, String errorStr);
    }

    private final Callback callback;
    private final TnetConfig config;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final TnetStats stats = new TnetStats();

    public TnetQuicRequest(Callback callback, TnetConfig config, int mode) {
        this.callback = callback;
        this.config = config;
    }

    public void addHeaders(String key, String value) {
        headers.put(key, value);
    }

    /** url is the whole address; ip, when given, is the address connected to instead of its host. */
    public void connectAndSend(String url, String ip, byte[] body, int bodyLen) {
        new Thread(() -> send(url, ip, body, bodyLen), "tquic-standin").start();
    }

    private void send(String url, String ip, byte[] body, int bodyLen) {
        long start = System.currentTimeMillis();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(config.connectTimeoutMillis, TimeUnit.MILLISECONDS)
                .callTimeout(config.totalTimeoutMillis, TimeUnit.MILLISECONDS)
                .eventListener(new EventListener() {
                    @Override
                    public void connectionAcquired(Call call, Connection connection) {
                        stats.mConnectMillis = System.currentTimeMillis() - start;
                    }
                })
                .build();
        HttpUrl httpUrl = HttpUrl.get(url);
        Request.Builder builder = new Request.Builder();
        if (ip != null && !ip.isEmpty()) {
            builder.header("Host", httpUrl.host());
            httpUrl = httpUrl.newBuilder().host(ip).build();
        }
        String method = "GET";
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey().equals(":method")) {
                method = header.getValue();
            } else if (!header.getKey().startsWith(":")) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        RequestBody requestBody = null;
        if (!method.equals("GET") && !method.equals("HEAD")) {
            String type = headers.get("Content-Type");
            requestBody = RequestBody.create(type == null ? null : MediaType.parse(type), body, 0, bodyLen);
        }
        try (Response response = client.newCall(builder.url(httpUrl).method(method, requestBody).build()).execute()) {
            callback.onConnect(0);
            callback.onNetworkLinked();
            StringBuilder head = new StringBuilder(response.protocol().toString().toUpperCase())
                    .append(' ').append(response.code()).append(' ').append(response.message()).append("\r\n");
            for (int i = 0; i < response.headers().size(); i++) {
                head.append(response.headers().name(i)).append(": ").append(response.headers().value(i)).append("\r\n");
            }
            head.append("\r\n");
            byte[] payload = response.body() == null ? new byte[0] : response.body().bytes();
            stats.mTTfbMillis = response.receivedResponseAtMillis() - start;
            stats.mBytesReceived = payload.length;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            raw.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            raw.write(payload);
            callback.onDataRecv(raw.toByteArray());
            stats.mCompleteMillis = System.currentTimeMillis() - start;
            callback.onComplete(0);
        } catch (IOException | RuntimeException e) {
            stats.mCompleteMillis = System.currentTimeMillis() - start;
            try {
                callback.onClose(-1, String.valueOf(e.getMessage()));
            } catch (Exception ignored) {
                // the engine's caller may throw back into its callback thread
            }
        }
    }

    public void GetTnetStates(TnetStats out) {
        out.mIsQUIC = stats.mIsQUIC;
        out.mIs0rtt = stats.mIs0rtt;
        out.mConnectMillis = stats.mConnectMillis;
        out.mTTfbMillis = stats.mTTfbMillis;
        out.mCompleteMillis = stats.mCompleteMillis;
        out.mBytesReceived = stats.mBytesReceived;
    }

    public void Destroy() {
    }
}
