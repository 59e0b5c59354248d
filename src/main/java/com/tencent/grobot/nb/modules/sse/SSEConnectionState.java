package com.tencent.grobot.nb.modules.sse;

/**
 * SSE 连接状态枚举
 * 定义了SSE连接的所有可能状态：连接中、已连接、已断开、错误
 */
public enum SSEConnectionState {
    CONNECTING,   // 正在连接
    CONNECTED,    // 已连接
    DISCONNECTED, // 已断开
    /**
     * Set after a failure, and replaced by DISCONNECTED right afterwards.
     */
    ERROR         // 错误状态
}
