/*
 * Keeps widget settings as a string map cached in memory and stored as JSON in MMKV, under a key
 * that includes the current network environment name, so each environment keeps its own values.
 * Lookups go through getString, which loads the stored JSON whenever the cache is missing or
 * empty. The opt helpers convert values and return the caller's default when a value is absent or
 * fails to convert.
 */
package com.alletia.cyriren.appwidget.base

import app.cyriren.util.MMKVUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alletia.common.log.Logger2
import com.alletia.cyriren.utils.net.CoreNet

object WidgetConfigMgr {

    private const val TAG = "WidgetConfigMgr"
    /**
     * Null or empty means not loaded; an empty map makes every lookup retry storage.
     */
    private var caches: Map<String, String>? = null
    private val cacheKey: String
        get() = "widget_config_key_${CoreNet.getInstance().envName}"

    // Loads the stored config only when the in-memory copy is missing or empty.
    private fun readConfig(): Map<String, String>? {
        val mapType = object : TypeToken<Map<String, String>>() {}.type
        if (caches.isNullOrEmpty()) {
            try {
                val savedConfigJson = MMKVUtil.getString(cacheKey, "")
                caches = Gson().fromJson(savedConfigJson, mapType)
            } catch (t: Throwable) {
                Logger2.e(TAG, "readCache fromJson e:$t")
            }
        }
        return caches
    }

    fun getString(key: String): String? {
        return if (!caches.isNullOrEmpty()) {
            caches?.get(key)
        } else {
            readConfig()?.apply {
                caches = this
            }
            caches?.get(key)
        }
    }

    fun optBool(key: String, def: Boolean): Boolean {
        try {
            // Only exactly "1" or "true" count as true; "TRUE" or "yes" give false.
            return getString(key)?.let { v ->
                v == "1" || v == "true"
            } ?: def
        } catch (t: Throwable) {
            Logger2.e(TAG, "optBool e:$t")
        }
        return def
    }

    fun optInt(key: String, def: Int): Int {
        try {
            // A non-numeric value such as "12a" throws NumberFormatException, which is caught, so
            // def is returned.
            return getString(key)?.toInt() ?: def
        } catch (t: Throwable) {
            Logger2.e(TAG, "optInt e:$t")
        }
        return def
    }

    fun optString(key: String, def: String): String {
        try {
            return getString(key) ?: def
        } catch (t: Throwable) {
            Logger2.e(TAG, "optString e:$t")
        }
        return def
    }

    @Synchronized
    fun saveConfig(kv: Map<String, String>) {
        try {
            if (kv.isEmpty()) {
                Logger2.e(TAG, "kv is empty")
            }
            caches = kv
            val kvJson = Gson().toJson(kv)
            MMKVUtil.putString(cacheKey, kvJson)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /** Whether widgets take pushed data over the real-time connection. */
    fun isWsEnabled(): Boolean = optBool("rcv_ws_data", false)

    fun syncLogSwitch() {
        // Only ever turns logging on; a false or missing flag leaves logging as it was.
        if (optBool("sync_log", false)) {
            Logger2.setEnabled(true)
        }
    }
}
