/*
 * Lets every launch through, claims no intents and does nothing when the service is created.
 */
package com.alletia.flutter.launch

import android.content.Context
import android.content.Intent

class NoopInterceptor(context: Context) : Interceptor2(context) {

    override fun canLaunch(): Boolean {
        return true
    }

    override fun handleCommand(intent: Intent?): Boolean {
        return false
    }

    override fun onServiceCreate() {
    }
}
