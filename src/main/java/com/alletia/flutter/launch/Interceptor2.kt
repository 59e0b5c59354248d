/*
 * Base for launch gates: subclasses decide whether launch may proceed, handle incoming intents and
 * react to service creation.
 */
package com.alletia.flutter.launch

import android.content.Context
import android.content.Intent

abstract class Interceptor2(context: Context) {

    /**
     * Holds the application context when one exists, so no Activity is kept alive.
     */
    private val context = context.getApplicationContext() ?: context


    protected fun getContext(): Context {
        return context
    }

    abstract fun canLaunch(): Boolean

    abstract fun handleCommand(intent: Intent?): Boolean

    abstract fun onServiceCreate()
}
