/*
 * Process-wide slot for a single route listener. Setting replaces the previous listener, and null
 * clears it.
 */
package com.alletia.flutter_qapm

object RouteListenerHolder {
    private var listener: RouteStateListener? = null

    @JvmStatic
    fun getListener(): RouteStateListener? = listener

    fun setListener(listener: RouteStateListener?) {
        this.listener = listener
    }
}
