/*
 * Provides an interceptor that always allows launch, handles no intent and does nothing on service
 * creation.
 */
package com.alletia.flutter.launch

import android.content.Context
import android.content.Intent

class DefaultInterceptor(context: Context) : BaseInterceptor(context) {
    override fun canLaunch(): Boolean {
        return true
    }

    /**
     * Returning false here leaves every intent unhandled, including null.
     */
    override fun handleIntent(intent: Intent?): Boolean {
        return false
    }

    override fun onServiceCreate() {

    }
}
