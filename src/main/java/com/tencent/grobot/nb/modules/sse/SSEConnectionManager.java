/*
 * Keeps a registry of live SSE connections keyed by generated IDs and runs each one on a cached
 * pool of daemon threads. createConnection registers a connection before starting it.
 * closeConnection removes a connection and stops it, while removeConnection only drops the entry,
 * for connections that have already ended. The concurrent map is touched both by caller threads
 * and by connection callbacks running on worker threads. After shutdown() sets its flag, no new
 * connections can be created, and shutdown() closes every entry before stopping the pool.
 */
package com.tencent.grobot.nb.modules.sse;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.up.nb.core.utils.TLog;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * SSE 连接管理器
 * 负责管理多个SSE连接实例
 */
public class SSEConnectionManager {
    private static final String TAG = "SSEConnectionManager";
    
    // 连接ID与连接实例的映射
    private final Map<String, SSEConnection> connections = new ConcurrentHashMap<>();
    
    // 线程池用于管理连接
    private final ExecutorService executorService;
    
    // 管理器是否已关闭
    private volatile boolean isShutdown = false;
    
    /**
     * 构造函数，初始化线程池
     */
    public SSEConnectionManager() {
        // 创建缓存线程池，使用守护线程
        executorService = Executors.newCachedThreadPool(r -> {
            // Daemon threads do not keep the process alive. The millisecond suffix can repeat for
            // threads created in the same millisecond, so names are not unique.
            Thread thread = new Thread(r, "SSE-Connection-" + System.currentTimeMillis());
            thread.setDaemon(true);
            return thread;
        });
    }
    
    /**
     * 生成唯一的连接ID
     * 
     * @return 连接ID
     */
    @NonNull
    private String generateConnectionId() {
        // Produces "sse_" followed by the 32 hex digits of a random UUID with its dashes removed.
        return "sse_" + UUID.randomUUID().toString().replace("-", "");
    }
    
    /**
     * 关闭指定的SSE连接
     * 
     * @param connectionId 连接ID
     * @return 是否成功关闭
     */
    public boolean closeConnection(@NonNull String connectionId) {
        // The entry is removed before disconnect() runs. When disconnect's onClosed callback calls
        // removeConnection, it finds nothing and returns false.
        SSEConnection connection = connections.remove(connectionId);
        
        if (connection != null) {
            connection.disconnect();  // 关闭连接
            TLog.i(TAG, "Closed connection: " + connectionId + " [remaining: " + connections.size() + "]");
            return true;
        }
        
        TLog.w(TAG, "Connection not found for close: " + connectionId);
        return false;
    }
    
    /**
     * 创建新的SSE连接
     *
     * @param url      请求地址
     * @param headers  请求头
     * @param options  扩展选项（包含 method, body, 超时配置等）
     * @param callback 连接回调
     * @return 连接ID
     */
    @NonNull
    public String createConnection(@NonNull String url,
                                   @Nullable Map<String, String> headers,
                                   @Nullable Map<String, Object> options,
                                   @NonNull SSEConnection.SSECallback callback) {
        
        // Checked without a lock, so a call racing with shutdown() may still create a connection.
        if (isShutdown) {
            throw new IllegalStateException("SSEConnectionManager is shut down.");
        }
        
        // 生成唯一连接ID
        String connectionId = generateConnectionId();
        
        // 创建SSE连接实例
        SSEConnection connection = new SSEConnection(connectionId, url, headers, options, callback);
        
        // 添加到连接映射
        connections.put(connectionId, connection);
        
        // 提交到线程池执行
        executorService.execute(connection);
        
        TLog.i(TAG, "Created connection: " + connectionId + " [total: " + connections.size() + "]");
        
        return connectionId;
    }
    
    /**
     * 获取连接数量
     * 
     * @return 连接数量
     */
    public int getConnectionCount() {
        return connections.size();
    }
    
    /**
     * 获取连接状态
     * 
     * @param connectionId 连接ID
     * @return 连接状态
     */
    @Nullable
    public SSEConnectionState getConnectionState(@NonNull String connectionId) {
        SSEConnection connection = connections.get(connectionId);
        // Returns null for unknown IDs and for IDs already removed by close, error or closed
        // handling.
        return connection != null ? connection.getState() : null;
    }
    
    /**
     * 检查连接是否存在且活跃
     * 
     * @param connectionId 连接ID
     * @return 是否活跃
     */
    public boolean isConnectionActive(@NonNull String connectionId) {
        SSEConnection connection = connections.get(connectionId);
        return connection != null && connection.isConnected();
    }
    
    /**
     * 检查管理器是否已关闭
     * 
     * @return 是否已关闭
     */
    public boolean isShutdown() {
        return isShutdown;
    }
    
    /**
     * 移除连接
     * 
     * @param connectionId 连接ID
     * @return 是否成功移除
     */
    public boolean removeConnection(@NonNull String connectionId) {
        // Does not call disconnect(). It only drops the entry for a connection that has already
        // stopped, or one the caller manages itself.
        SSEConnection connection = connections.remove(connectionId);
        
        if (connection != null) {
            return true;
        }
        
        return false;
    }
    
    /**
     * 关闭所有连接和管理器
     */
    public void shutdown() {
        // Makes repeated calls return immediately.
        if (isShutdown) {
            return;
        }
        
        isShutdown = true;
        TLog.i(TAG, "Shutting down manager [active connections: " + connections.size() + "]");
        
        // 关闭所有连接
        for (String connectionId : connections.keySet()) {
            // Removing entries while iterating keySet is allowed for ConcurrentHashMap, whose
            // iterator does not throw ConcurrentModificationException.
            closeConnection(connectionId);
        }
        
        connections.clear();
        
        // 关闭线程池
        executorService.shutdown();
        
        try {
            // Waits up to 5 seconds for worker threads to finish. Any still running, for example
            // blocked in a read, are then interrupted by shutdownNow().
            if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
                TLog.w(TAG, "Force shutdown executor service");
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            // Restores the interrupt flag so the caller's thread can still see that it was
            // interrupted.
            Thread.currentThread().interrupt();
            TLog.e(TAG, "Shutdown interrupted", e);
        }
        
        TLog.i(TAG, "Manager shutdown completed");
    }
}
