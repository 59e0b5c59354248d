/*
 * Maps request tags to DownLoadHandler instances in a concurrent map, so the response body can
 * find where to send progress for its request; each tag can be registered once until it is
 * removed.
 */
package com.tencent.icreate_network.download

import java.util.concurrent.ConcurrentHashMap

object DownloadListenerManager {

    private val listeners: ConcurrentHashMap<Any, DownLoadHandler?> = ConcurrentHashMap()

    fun addListener(tag: Any, handler: DownLoadHandler? = null): Boolean {
        return if (listeners.containsKey(tag)) {
            false
        } else {
            // Returns true even for a null handler, but stores nothing in that case, because
            // ConcurrentHashMap does not accept null values.
            if (handler != null) listeners[tag] = handler
            true
        }
    }

    fun getDownloadHandler(tag: Any?): DownLoadHandler? {
        return if (listeners.isEmpty() || tag == null) null else listeners[tag]
    }

    fun removeListener(tag: Any?) {
        tag ?: return
        if (listeners.containsKey(tag)) {
            listeners.remove(tag)
        }
    }


}
