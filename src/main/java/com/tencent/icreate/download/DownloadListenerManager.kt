/*
 * Keeps one DownLoadHandler per key object in a concurrent map, so download code can find the
 * handler by its key.
 */
package com.tencent.icreate.download

import com.tencent.icreate_network.download.DownLoadHandler
import java.util.concurrent.ConcurrentHashMap

/**
 * @ Description: 监听管理类
 */
object DownloadListenerManager {
    private val listeners = ConcurrentHashMap<Any, DownLoadHandler?>()
    /**
     * Returns false when the key already has a handler. A null handler stores nothing but still
     * returns true.
     */
    public fun addListener(any: Any, handler: DownLoadHandler? = null): Boolean {
        if (listeners.containsKey(any)) return false
        if (handler != null) listeners[any] = handler
        return true
    }

    fun removeListener(any: Any?) {
        if (any == null) return
        if (!listeners.containsKey(any)) return
        listeners.remove(any)
    }

    /**
     * Returns null when no handler is registered or the key is unknown.
     */
    fun getDownloadHandler(obj: Any?): DownLoadHandler? {
        return if (listeners.isNullOrEmpty()) null else listeners[obj]
    }
}
