package com.tencent.filament.zplanservice.proxy.core

import java.util.concurrent.ConcurrentHashMap

/**
 * The host's implementations of the proxy interfaces (proxy.api), registered by the host before
 * it calls the SDK.
 */
object ProxyManager {
    private val proxies = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> register(type: Class<T>, proxy: T) {
        proxies[type] = proxy
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(type: Class<T>): T? = proxies[type] as T?
}
