/*
 * Gets the final result; code 0 is success, and assets may be null even then.
 */
package com.alletia.flutter.engine

interface ResLoadCallback {
    fun onResult(code: Int, msg: String?, assets: AssetsInfo?)
}
