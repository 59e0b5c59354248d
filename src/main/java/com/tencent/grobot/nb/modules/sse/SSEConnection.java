/*
 * Runs one Server-Sent Events request on a worker thread. run() calls connect(), which opens the
 * HTTP connection, writes an optional body, and requires status 200 with a text/event-stream
 * Content-Type; it then calls processEventStream(), which reads lines and groups them into raw
 * events split by blank lines. Each step is reported to the callback in the order onConnecting,
 * onConnected, onRawData (repeated), and onError or onClosed. The worker thread and any thread
 * calling disconnect() share the volatile state field and two atomic flags. disconnect() sets
 * those flags before it releases the reader and connection, so the read loop stops at its next
 * check.
 */
package com.tencent.grobot.nb.modules.sse;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.up.nb.core.utils.TLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 单个SSE连接类
 * 负责处理单个SSE连接的完整生命周期
 * 实现 Runnable 接口以支持线程池管理
 */
public class SSEConnection implements Runnable {
    private static final String TAG = "SSEConnection";
    
    // 连接标识和配置
    private final String connectionId;
    private final String url;
    private final Map<String, String> headers;
    /**
     * Never null after the constructor. It is read for the keys method, body, connectTimeout and
     * readTimeout.
     */
    private final Map<String, Object> options;
    /**
     * Upper-cased copy of the "method" option, so "post" becomes "POST". It defaults to GET.
     */
    private final String method; // HTTP方法：GET, POST, PUT, DELETE等
    
    // 状态管理 - 使用线程安全的类型
    private volatile SSEConnectionState state = SSEConnectionState.DISCONNECTED;
    /**
     * True only from the end of a successful connect() until closeConnection(). Both the read loop
     * and isConnected() require it.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Set only by disconnect() and never cleared, so once this instance has been stopped its read
     * loop cannot run again.
     */
    private final AtomicBoolean shouldStop = new AtomicBoolean(false);
    
    // 连接资源
    private HttpURLConnection connection;
    /**
     * Created at the end of connect(). It is closed and set to null by closeConnection().
     */
    private BufferedReader reader;
    
    // 回调接口
    private final SSECallback callback;
    
    /**
     * SSE连接回调接口
     */
    public interface SSECallback {
        /**
         * 连接中回调
         */
        void onConnecting(String connectionId);
        
        /**
         * 连接建立成功回调
         */
        void onConnected(String connectionId);
        
        /**
         * 收到完整的事件数据回调
         */
        void onRawData(String connectionId, String rawData);
        
        /**
         * 连接错误回调
         */
        void onError(String connectionId, Throwable error);
        
        /**
         * 连接关闭回调
         */
        void onClosed(String connectionId);
    }
    
    /**
     * 构造函数
     * 
     * @param connectionId 连接ID
     * @param url 连接地址
     * @param headers 连接请求头
     * @param options 连接请求参数
     * @param callback 连接回调
     */
    public SSEConnection(@NonNull String connectionId,
                         @NonNull String url,
                         @Nullable Map<String, String> headers,
                         @Nullable Map<String, Object> options,
                         @NonNull SSECallback callback) {
        this.connectionId = connectionId;
        this.url = url;
        this.headers = headers;
        this.options = options != null ? options : new HashMap<>();
        this.callback = callback;
        this.method = getStringOption("method", "GET").toUpperCase();
    }
    
    /**
     * 关闭连接并清理资源
     */
    private void closeConnection() {
        // Cleared first so that the read loop exits at its next condition check.
        isRunning.set(false);
        
        // 关闭读取器
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                TLog.e(TAG, "Error closing reader: " + e.getMessage());
            } finally {
                // Set to null even when close fails, so a second call from disconnect() or run()'s
                // catch skips it.
                reader = null;
            }
        }
        
        // 断开HTTP连接
        if (connection != null) {
            connection.disconnect();
            // Setting this to null makes repeated closeConnection() calls harmless.
            connection = null;
        }
    }
    
    /**
     * 建立HTTP连接
     * 
     * @throws IOException IO异常
     */
    private void connect() throws IOException {
        // These run before any network work, so even a malformed URL reports CONNECTING first and
        // then reaches onError through run()'s catch.
        setState(SSEConnectionState.CONNECTING);
        callback.onConnecting(connectionId);
        
        // 创建HTTP连接
        URL urlObj = new URL(url);
        connection = (HttpURLConnection) urlObj.openConnection();
        connection.setRequestMethod(method);
        
        // 根据HTTP方法设置相应的属性
        if ("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method)) {
            connection.setDoOutput(true);
        }
        // Timeouts are in seconds and may be a Number or a numeric String. A value of 1.5 becomes
        // 1500 ms, while 0.0005 truncates to 0 ms.
        double connectTimeout = getDoubleOption("connectTimeout", 0);
        double readTimeout = getDoubleOption("readTimeout", 0);
        // Negative values are clamped to 0, which avoids HttpURLConnection's
        // IllegalArgumentException for negative timeouts. A value of 0 means no timeout.
        if (connectTimeout <= 0d){
            connectTimeout = 0d;
        }
        if (readTimeout <0d){
            readTimeout = 0d;
        }
        connection.setConnectTimeout((int) (connectTimeout * 1000));
        connection.setReadTimeout((int) (readTimeout * 1000));
        // These fixed headers are set before the custom ones, and setRequestProperty replaces an
        // earlier value, so a caller header with the same name wins.
        connection.setRequestProperty("Accept", "text/event-stream");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Connection", "keep-alive");
        connection.setRequestProperty("content-type", "text/event-stream");
        
        // 添加自定义请求头
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        
        // A Map body is serialized by mapToJsonString; any other body uses toString(). The body
        // must be written before getResponseCode() so that it is part of the request.
        // Try-with-resources closes the writer and the stream.
        Object body = this.options.get("body");
        if (body != null && connection.getDoOutput()){
            final String json = body instanceof Map ? this.mapToJsonString((Map<?, ?>) body) : body.toString();
            try (OutputStream outputStream = connection.getOutputStream();
                 BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))
            ){
                writer.write(json);
                writer.flush();
            }
        }
        // 建立连接
        connection.connect();
        
        // 检查响应
        int responseCode = connection.getResponseCode();
        // Only exactly 200 is accepted. Any other code, such as 204, becomes an IOException, which
        // run() turns into onError followed by onClosed.
        if (responseCode != 200) {
            TLog.e(TAG, "HTTP connection failed: " + responseCode + " for " + connectionId);
            throw new IOException("HTTP response code: " + responseCode);
        }
        
        // 检查Content-Type
        String contentType = connection.getHeaderField("Content-Type");
        // Matched with contains, so "text/event-stream; charset=utf-8" passes. A missing header
        // fails.
        if (contentType == null || !contentType.contains("text/event-stream")) {
            TLog.e(TAG, "Invalid Content-Type: " + contentType + " for " + connectionId);
            throw new IOException("Unexpected Content-Type: " + contentType);
        }
        
        TLog.i(TAG, "HTTP connection established: " + connectionId);
        
        // 创建读取器
        InputStream inputStream = connection.getInputStream();
        reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        
        // Set only after reader exists, so the read loop never dereferences a null reader.
        isRunning.set(true);
        setState(SSEConnectionState.CONNECTED);
        callback.onConnected(connectionId);
    }
    
    /**
     * 获取 Double 类型选项值
     */
    private double getDoubleOption(String key, double defaultValue) {
        // A Number is widened directly and a String is parsed, so "2.5" gives 2.5. An unparsable
        // string such as "abc" logs a warning and falls back to defaultValue.
        Object value = this.options.get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                TLog.w(TAG, "Invalid number format for option " + key + ": " + value);
            }
        }
        return defaultValue;
    }
    
    /**
     * 获取 int 类型选项值
     */
    private int getIntOption(String key, int defaultValue) {
        Object value = this.options.get(key);
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof Number) {
            // Narrowing may wrap large values: a Long of 3000000000 becomes a negative int.
            return ((Number) value).intValue();
        }
        return defaultValue;
    }
    
    /**
     * 获取 String 类型选项值
     */
    private String getStringOption(String key, String defaultValue) {
        Object value = this.options.get(key);
        // Non-string values go through toString(), so an Integer 5 yields "5".
        if (value instanceof String) {
            return (String) value;
        }
        if (value != null) {
            return value.toString();
        }
        return defaultValue;
    }
    
    /**
     * 处理连接错误
     */
    private void handleError(Throwable error) {
        // Only logs, sets ERROR and notifies. Releasing resources is left to the caller, which in
        // this class is run().
        TLog.e(TAG, "Error in SSE connection " + connectionId + ": " + error.getMessage(), error);
        setState(SSEConnectionState.ERROR);
        callback.onError(connectionId, error);
    }
    
    /**
     * Map转JSON字符串
     */
    private String mapToJsonString(Map<?, ?> map) {
        // Builds a flat object: {a=1, b="x"} becomes {"a":1,"b":"x"}. Nested maps or lists are
        // written as a quoted toString(). Double quotes inside values get a backslash; keys are
        // written as they are.
        StringBuilder json = new StringBuilder();
        json.append("{");
        // Used to put a comma before every entry except the first.
        boolean first = true;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (!first) {
                json.append(",");
            }
            first = false;
            json.append("\"").append(entry.getKey().toString()).append("\":");
            Object value = entry.getValue();
            if (value == null) {
                json.append("null");
            } else if (value instanceof String) {
                json.append("\"").append(value.toString().replace("\"", "\\\"")).append("\"");
            } else if (value instanceof Number || value instanceof Boolean) {
                json.append(value.toString());
            } else {
                // 其他对象转换为字符串
                json.append("\"").append(value.toString().replace("\"", "\\\"")).append("\"");
            }
        }
        json.append("}");
        return json.toString();
    }
    
    /**
     * 处理事件流 - 以空行为分隔符，将每个事件的原始行数据回调给上层
     */
    private void processEventStream() throws IOException {
        // 用于累积当前事件的原始数据
        StringBuilder rawData = new StringBuilder();

        String line;
        // The flags are tested before each readLine, so a stop request takes effect only after the
        // current line returns. Example: the lines "event: a", "data: x" and "" produce one
        // onRawData call with "event: a\ndata: x\n".
        while (isRunning.get() && !shouldStop.get() && (line = reader.readLine()) != null) {
            // 检查空行（事件分隔符）
            if (line.isEmpty()) {
                // 派发事件
                String event = rawData.toString();
                // Consecutive blank lines leave the buffer empty, so no empty event is sent.
                if (!event.isEmpty()) {
                    callback.onRawData(connectionId, event);
                }

                // 清空缓冲区，为下一个事件做准备
                rawData.setLength(0);
                continue;
            }
            // Lines are passed on unparsed, comment lines included, each ending in '\n'.
            rawData.append(line).append('\n');
        }
        // 处理事件流结束时剩余的数据
        String event = rawData.toString();
        // Delivers a final event that had no closing blank line when the stream ends or the flags
        // stop the loop.
        if (!event.isEmpty()){
            callback.onRawData(connectionId, event);
        }
        TLog.i(TAG, "Event stream ended: " + connectionId);
    }
    
    /**
     * 设置连接状态
     */
    private void setState(SSEConnectionState newState) {
        // Setting the same state again is ignored, so it is not logged twice.
        if (this.state != newState) {
            this.state = newState;
            TLog.i(TAG, "Connection " + connectionId + " state changed to: " + newState);
        }
    }
    
    /**
     * 断开SSE连接
     */
    public void disconnect() {
        TLog.i(TAG, "Disconnecting: " + connectionId);
        // Both flags are set before resources are released, so the worker loop stops instead of
        // reading further. onClosed always fires here, whatever state the connection had.
        shouldStop.set(true);
        isRunning.set(false);
        closeConnection();
        setState(SSEConnectionState.DISCONNECTED);
        callback.onClosed(connectionId);
    }
    
    /**
     * 获取连接ID
     */
    public String getConnectionId() {
        return connectionId;
    }
    
    /**
     * 获取连接状态
     */
    public SSEConnectionState getState() {
        return state;
    }
    
    /**
     * 检查是否已连接且正在运行
     */
    public boolean isConnected() {
        // Both conditions are needed. After closeConnection(), state can still read CONNECTED
        // while isRunning is already false.
        return state == SSEConnectionState.CONNECTED && isRunning.get();
    }
    
    @Override
    public void run() {
        TLog.i(TAG, "Starting SSE connection: " + connectionId + " to " + url);
        
        try {
            // 建立连接
            connect();
            
            // 处理事件流
            processEventStream();
        } catch (Exception e) {
            // ERROR is set and onError fires before cleanup. The state is then overwritten with
            // DISCONNECTED, so callers polling getState() see DISCONNECTED after a failure.
            handleError(e);
            // 清理资源
            closeConnection();
            setState(SSEConnectionState.DISCONNECTED);
            callback.onClosed(connectionId);
        }
    }
}
