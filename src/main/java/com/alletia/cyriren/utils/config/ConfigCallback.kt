/*
 * Callback that receives a fetch's result code and its key-value config map.
 */
package com.alletia.cyriren.utils.config

interface ConfigCallback {
    fun onResult(code: Int, kv: Map<String, String>)
}
