/*
 * Hands out a single fixed request code, 101, on every call.
 */
package com.alletia.flutter.support

object RequestCodes {
    private const val requestCode = 101

    fun getRequestCode(): Int {
        return requestCode
    }
}
