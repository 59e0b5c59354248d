/*
 * Wraps one process-wide MMKV key-value store behind null-safe getters and setters that log and
 * swallow every Throwable. init must run first. Until it has assigned the store, every getter
 * returns its default, every put and remove does nothing, and getAllKeys returns null.
 * removeMatching is built on getAllKeys and remove, so it also does nothing before init.
 */
package com.alletia.cyriren.utils

import android.content.Context
import android.util.Log
import com.getkeepsafe.relinker.ReLinker
import com.alletia.mmkv.MMKV
import com.alletia.mmkv.MMKVLogLevel

object MmkvUtil {
    private const val TAG = "MMKVUtil"
    /**
     * Null until init succeeds. It is never cleared again, so any later init call returns at once.
     */
    private var mmkv: MMKV? = null

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        try {
            return mmkv?.decodeBool(key, defaultValue) ?: defaultValue
        } catch (tr: Throwable) {
            Log.e(TAG, "", tr)
            return defaultValue
        }
    }

    fun getInt(key: String, defaultValue: Int = 0): Int {
        try {
            return mmkv?.decodeInt(key, defaultValue) ?: defaultValue
        } catch (tr: Throwable) {
            Log.e(TAG, "", tr)
            return defaultValue
        }
    }

    fun getLong(key: String, defaultValue: Long = 0): Long {
        try {
            return mmkv?.decodeLong(key, defaultValue) ?: defaultValue
        } catch (tr: Throwable) {
            Log.e(TAG, "", tr)
            return defaultValue
        }
    }

    fun getString(key: String, defaultValue: String = ""): String {
        try {
            // The elvis also covers a null from decodeString, which keeps the non-null return
            // type.
            return mmkv?.decodeString(key, defaultValue) ?: defaultValue
        } catch (tr: Throwable) {
            Log.e(TAG, "", tr)
            return defaultValue
        }
    }

    fun putBoolean(key: String, value: Boolean) {
        try {
            mmkv?.encode(key, value)
        } catch (tr: Throwable) {
            Log.e(TAG, "", tr)
        }
    }

    fun putInt(key: String, value: Int) {
        try {
            mmkv?.encode(key, value)
        } catch (tr: Throwable) {
            Log.e(TAG, "", tr)
        }
    }

    fun putLong(key: String, value: Long) {
        try {
            mmkv?.encode(key, value)
        } catch (tr: Throwable) {
            Log.e(TAG, "", tr)
        }
    }

    fun putString(key: String, value: String) {
        try {
            mmkv?.encode(key, value)
        } catch (tr: Throwable) {
            Log.e(TAG, "", tr)
        }
    }

    fun getAllKeys(): Array<String>? {
        try {
            return mmkv?.allKeys()
        } catch (tr: Throwable) {
            Log.e(TAG, "", tr)
            return null
        }
    }

    /**
     * If MMKV setup throws, mmkv stays null and a later init call tries the whole setup again.
     */
    fun init(context: Context, mmapID: String = "") {
        if (mmkv != null) {
            return
        }
        try {
            // The store lives in an mmkv folder under the Flutter data directory for this context.
            var folder = (io.flutter.util.PathUtils.getDataDirectory(context) + "/mmkv")
            MMKV.initialize(
                    context,
                    folder,
                    object : MMKV.LibLoader {
                        override fun loadLibrary(libName: String) {
                            this@MmkvUtil.loadLibrary(context, libName)
                        }
                    },
                    MMKVLogLevel.LevelInfo
            )

            // An empty mmapID selects the default instance and any other value a named instance.
            // Both are opened in multi-process mode.
            if (mmapID.isEmpty()) {
                mmkv = MMKV.defaultMMKV(MMKV.MULTI_PROCESS_MODE, "")
            } else {
                mmkv = MMKV.mmkvWithID(mmapID, MMKV.MULTI_PROCESS_MODE)
            }
        } catch (tr: Throwable) {
            Log.e(TAG, "", tr)
        }
    }

    private fun loadLibrary(context: Context, libName: String) {
        ReLinker.loadLibrary(context, libName)
    }

    fun remove(key: String) {
        try {
            mmkv?.removeValueForKey(key)
        } catch (tr: Throwable) {
            Log.e(TAG, "", tr)
        }
    }

    /**
     * Returns how many keys matched. Each key is counted before its removal, so a remove that
     * fails and only logs is still counted. Example: keys a_1, a_2 and b with isMatch =
     * startsWith("a_") remove two keys and return 2. Before init it returns 0.
     */
    fun removeMatching(isMatch: (String) -> Boolean): Int {
        var count = 0
        val allKeys = getAllKeys() ?: return count
        allKeys.forEach { key ->
            if (isMatch(key)) {
                Log.i(TAG, "remove val for key ${key}")
                count++
                remove(key)
            }
        }
        return count
    }

}
