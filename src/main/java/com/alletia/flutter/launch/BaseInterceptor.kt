/*
 * Declares the interface a launch interceptor implements: a launch check, intent handling and a
 * service-creation hook.
 */
package com.alletia.flutter.launch

import android.content.Context
import android.content.Intent

abstract class BaseInterceptor(context: Context) {
    /**
     * Falls back to the given context when it has no application context.
     */
    protected val appContext = context.applicationContext ?: context
    abstract fun canLaunch():Boolean
    abstract fun handleIntent(intent: Intent?):Boolean
    abstract fun onServiceCreate()
}
