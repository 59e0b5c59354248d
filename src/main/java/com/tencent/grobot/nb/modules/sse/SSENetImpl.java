package com.tencent.grobot.nb.modules.sse;

import android.text.TextUtils;

import com.tencent.up.nb.core.utils.TLog;

import java.util.HashMap;
import java.util.Map;

/**
 * SSE (Server-Sent Events) 网络模块实现类
 * 使用内置 HttpURLConnection 实现 SSE 协议，提供轻量级的事件流能力
 * 采用流式处理，不缓存所有数据
 */
public class SSENetImpl implements SSEConnection.SSECallback {
    private static final String TAG = "SSENetImpl";
    
    // 事件类型常量 - 用于 onSSEStatusChanged 回调中的 type 字段
    public static final String TYPE_CONNECTED = "connected";
    public static final String TYPE_CONNECTING = "connecting";
    public static final String TYPE_CLOSED = "closed";
    public static final String TYPE_ERROR = "error";
    public static final String TYPE_RAW_DATA = "rawData";  // 原始数据事件类型

    // 连接状态常量 - 用于 onSSEStatusChanged 回调中的 state 字段
    public static final String STATE_CONNECTING = "connecting";
    public static final String STATE_CONNECTED = "connected";
    public static final String STATE_DISCONNECTED = "disconnected";
    public static final String STATE_ERROR = "error";
    
    // 回调数据字段常量
    public static final String FIELD_CONNECTION_ID = "connectionId";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_STATE = "state";
    public static final String FIELD_ERROR = "error";
    public static final String FIELD_DATA = "data";  // 原始数据字段
    
    // 连接管理器，负责管理多个SSE连接
    private final SSEConnectionManager connectionManager;
    
    // 事件监听器接口，用于向外转发 SSE 事件
    public interface SSEEventListener {
        // 连接状态变化回调
        void onSSEStatusChanged(Map<String, Object> data);
        
        // 事件数据接收回调
        void onSSEDataReceived(Map<String, Object> data);
    }
    
    // 事件监听回调
    private volatile SSEEventListener eventListener;
    
    // 构造函数
    public SSENetImpl() {
        // Each instance has its own manager. After destroy(), connect returns null.
        this.connectionManager = new SSEConnectionManager();
    }
    
    /**
     * 创建 SSE 连接 - 兼容旧接口（默认使用 GET 请求）
     * @param url SSE 端点URL
     * @param headers 请求头（可选）
     * @return 返回连接ID
     */
    public String connect(String url, Map<String, String> headers) {
        return connect(url, headers, "GET");
    }
    
    /**
     * 创建 SSE 连接 - 指定 HTTP 方法（无请求体）
     * @param url SSE 端点URL
     * @param headers 请求头（可选）
     * @param method HTTP 方法：GET, POST, PUT, DELETE 等
     * @return 返回连接ID
     */
    public String connect(String url, Map<String, String> headers, String method) {
        Map<String, Object> options = new HashMap<>();
        // A null or empty method becomes GET. Any other value is uppercased.
        options.put("method", TextUtils.isEmpty(method) ? "GET" : method.toUpperCase());
        return connect(url, headers, options);
    }
    
    /**
     * 创建 SSE 连接 - 使用扩展选项参数
     * 内部会自动确保 options 中包含 method 字段
     * @param url SSE 端点URL
     * @param headers 请求头（可选）
     * @param options 扩展选项参数（包含 method, body 等）
     * @return 返回连接ID
     */
    public String connect(String url, Map<String, String> headers, Map<String, Object> options) {
        try {
            // Returns null instead of throwing, so callers must check the returned id.
            if (TextUtils.isEmpty(url)) {
                TLog.e(TAG, "URL is required");
                return null;
            }
            
            // 处理 options：确保包含 method 字段
            if (options == null) {
                // A caller's map is changed when "method" is missing. If that map is immutable,
                // put throws and null is returned.
                options = new HashMap<>();
            }
            
            // 如果 options 中没有 method，则使用默认值 GET
            if (!options.containsKey("method") || options.get("method") == null) {
                options.put("method", "GET");
            }
            
            // 使用 SSEConnectionManager 创建连接，支持多个并发连接
            // 连接成功回调会在 onConnected 中触发
            String connectionId = connectionManager.createConnection(url, headers, options, this);
            
            // The id is returned before the request starts. Connecting and connected events arrive
            // later, on a pool thread.
            TLog.i(TAG, "Connection created: " + connectionId + " -> " + url);
            return connectionId;
            
        } catch (Exception e) {
            // This also catches IllegalStateException when the manager has already been shut down.
            TLog.e(TAG, "Failed to create SSE connection", e);
            return null;
        }
    }
    
    /**
     * 创建 SSE 连接 - 支持请求体（用于 POST、PUT 等方法）
     * @deprecated 请使用 {@link #connect(String, Map, Map)} 方法
     * @param url SSE 端点URL
     * @param headers 请求头（可选）
     * @param method HTTP 方法：GET, POST, PUT, DELETE 等
     * @param body 请求体（可选，用于 POST、PUT 等方法）
     * @return 返回连接ID
     */
    @Deprecated
    public String connect(String url, Map<String, String> headers, String method, Map<String, Object> body) {
        Map<String, Object> options = new HashMap<>();
        options.put("method", TextUtils.isEmpty(method) ? "GET" : method.toUpperCase());
        if (body != null) {
            // The body is only sent when the method is POST, PUT or PATCH.
            options.put("body", body);
        }
        return connect(url, headers, options);
    }
    
    /**
     * 断开 SSE 连接
     * @param connectionId 连接ID
     * @return 是否成功
     */
    public boolean disconnect(String connectionId) {
        try {
            if (TextUtils.isEmpty(connectionId)) {
                TLog.e(TAG, "Connection ID is required");
                return false;
            }

            // Returns false for an unknown id, or for one already removed by onError or onClosed.
            boolean success = connectionManager.closeConnection(connectionId);
            if (success) {
                TLog.i(TAG, "SSE connection closed: " + connectionId);
            } else {
                TLog.w(TAG, "Connection not found: " + connectionId);
            }
            return success;
        } catch (Exception e) {
            TLog.e(TAG, "Failed to disconnect SSE connection", e);
            return false;
        }
    }
    
    /**
     * 获取连接数量
     * 
     * @return 活跃连接数量
     */
    public int getConnectionCount() {
        return connectionManager.getConnectionCount();
    }
    
    /**
     * 获取连接状态
     * 
     * @param connectionId 连接ID
     * @return 连接状态，如果连接不存在返回null
     */
    public SSEConnectionState getConnectionState(String connectionId) {
        if (TextUtils.isEmpty(connectionId)) {
            return null;
        }
        return connectionManager.getConnectionState(connectionId);
    }
    
    /**
     * 检查连接是否活跃
     * 
     * @param connectionId 连接ID
     * @return 连接是否活跃
     */
    public boolean isConnectionActive(String connectionId) {
        if (TextUtils.isEmpty(connectionId)) {
            return false;
        }
        return connectionManager.isConnectionActive(connectionId);
    }
    
    /**
     * 连接关闭回调 - 实现 SSEConnection.SSECallback 接口
     * 触发时机：
     * - 客户端主动调用 disconnect() 断开连接
     * - 连接过程中发生错误后清理资源
     * 
     * @param connectionId 连接ID
     */
    @Override
    public void onClosed(String connectionId) {
        // Runs on the thread that called disconnect, or on the pool thread after a failure.
        // Listeners must not assume the main thread.
        TLog.i(TAG, "Connection closed: " + connectionId);
        
        // 从连接管理器中移除已关闭的连接
        connectionManager.removeConnection(connectionId);
        
        // 调用状态变化回调（用于生命周期管理）
        SSEEventListener listener = eventListener;
        if (listener != null) {
            // A new map is built for each event, so a listener may keep it.
            Map<String, Object> statusData = new HashMap<>();
            statusData.put(FIELD_CONNECTION_ID, connectionId);
            statusData.put(FIELD_TYPE, TYPE_CLOSED);
            statusData.put(FIELD_STATE, STATE_DISCONNECTED);
            listener.onSSEStatusChanged(statusData);
        }
    }
    
    /**
     * 连接建立成功回调 - 实现 SSEConnection.SSECallback 接口
     * 触发时机：SSE 连接建立成功后，在 SSEConnection 的 connect() 方法中被调用
     * 
     * @param connectionId 连接ID
     */
    @Override
    public void onConnected(String connectionId) {
        TLog.i(TAG, "Connection established: " + connectionId);
        
        // 调用状态变化回调（用于生命周期管理）
        SSEEventListener listener = eventListener;
        if (listener != null) {
            Map<String, Object> statusData = new HashMap<>();
            statusData.put(FIELD_CONNECTION_ID, connectionId);
            statusData.put(FIELD_TYPE, TYPE_CONNECTED);
            statusData.put(FIELD_STATE, STATE_CONNECTED);
            listener.onSSEStatusChanged(statusData);
        }
    }
    
    /**
     * 连接中回调 - 实现 SSEConnection.SSECallback 接口
     * 触发时机：SSE 连接开始建立时
     * 
     * @param connectionId 连接ID
     */
    @Override
    public void onConnecting(String connectionId) {
        TLog.i(TAG, "SSE connecting: " + connectionId);
        
        // 调用生命周期回调
        SSEEventListener listener = eventListener;
        if (listener != null) {
            Map<String, Object> statusData = new HashMap<>();
            statusData.put(FIELD_CONNECTION_ID, connectionId);
            statusData.put(FIELD_TYPE, TYPE_CONNECTING);
            statusData.put(FIELD_STATE, STATE_CONNECTING);
            listener.onSSEStatusChanged(statusData);
        }
    }
    
    /**
     * 连接错误回调 - 实现 SSEConnection.SSECallback 接口
     * 
     * @param connectionId 连接ID
     * @param error 错误信息
     */
    @Override
    public void onError(String connectionId, Throwable error) {
        // Always followed by onClosed for the same id.
        TLog.e(TAG, "SSE error: " + connectionId, error);
        
        // 从连接管理器中移除出错的连接
        connectionManager.removeConnection(connectionId);
        
        // 调用错误事件回调
        SSEEventListener listener = eventListener;
        if (listener != null) {
            Map<String, Object> errorData = new HashMap<>();
            errorData.put(FIELD_CONNECTION_ID, connectionId);
            errorData.put(FIELD_TYPE, TYPE_ERROR);
            errorData.put(FIELD_STATE, STATE_ERROR);
            // The value is null when the exception has no message.
            errorData.put(FIELD_ERROR, error.getMessage());
            listener.onSSEStatusChanged(errorData);
        }
    }
    
    /**
     * 原始数据回调 - 实现 SSEConnection.SSECallback 接口
     * 用于处理从SSE连接接收到的完整事件数据，以 FIELD_CONNECTION_ID、FIELD_TYPE 和 FIELD_DATA 为 key
     * @param connectionId 连接ID
     * @param rawData 原始数据
     */
    @Override
    public void onRawData(String connectionId, String rawData) {
        // rawData is never empty here.
        TLog.i(TAG, "SSE raw data received: " + connectionId + " -> " + rawData.length() + " chars");
        
        // 调用数据接收回调，传递原始数据
        SSEEventListener listener = eventListener;
        if (listener != null) {
            Map<String, Object> statusData = new HashMap<>();
            statusData.put(FIELD_CONNECTION_ID, connectionId);
            statusData.put(FIELD_TYPE, TYPE_RAW_DATA);
            statusData.put(FIELD_DATA, rawData);
            listener.onSSEDataReceived(statusData);
        }
    }
    
    /**
     * 设置事件监听器
     * @param listener 事件监听器
     */
    public void setEventListener(SSEEventListener listener) {
        // The field is read on each callback. After it is set to null, later events are dropped.
        this.eventListener = listener;
    }
    
    /**
     * 销毁所有 SSE 连接
     */
    public void destroy() {
        TLog.i(TAG, "Destroying SSENetImpl [active connections: " + connectionManager.getConnectionCount() + "]");
        // Shutting down first lets each disconnect report "closed" to the listener before the
        // listener is cleared.
        connectionManager.shutdown();
        eventListener = null;
    }
}
