/*
 * Wraps one process-wide MMKV store behind typed getters and setters that never throw. init must
 * succeed first. Until then the store is null, so getters return their defaults, getAllKeys
 * returns null, and puts and removes do nothing. Each call catches any Throwable, logs it under
 * the MMKVUtil tag and falls back the same way. removeMatching combines getAllKeys and remove to
 * delete keys chosen by a predicate.
 */
package app.cyriren.util

import android.content.Context
import android.util.Log
import com.getkeepsafe.relinker.ReLinker
import com.alletia.mmkv.MMKV
import com.alletia.mmkv.MMKVLogLevel

object MMKVUtil {
    /**
     * Null until init succeeds, and assigned only by init.
     */
    private var mmkv: MMKV? = null

    fun getBoolean(key: String, defValue: Boolean = false): Boolean {
        return try {
            mmkv?.decodeBool(key, defValue) ?: defValue
        } catch (th: Throwable) {
            Log.e("MMKVUtil", "", th)
            defValue
        }
    }

    fun getInt(key: String, defValue: Int = 0): Int {
        return try {
            mmkv?.decodeInt(key, defValue) ?: defValue
        } catch (th: Throwable) {
            Log.e("MMKVUtil", "", th)
            defValue
        }
    }

    fun getLong(key: String, defValue: Long = 0): Long {
        return try {
            mmkv?.decodeLong(key, defValue) ?: defValue
        } catch (th: Throwable) {
            Log.e("MMKVUtil", "", th)
            defValue
        }
    }

    fun getString(key: String, def: String = ""): String {
        return try {
            mmkv?.decodeString(key, def) ?: def
        } catch (th: Throwable) {
            Log.e("MMKVUtil", "", th)
            def
        }
    }

    fun putBoolean(key: String, value: Boolean) {
        try {
            mmkv?.encode(key, value)
        } catch (th: Throwable) {
            Log.e("MMKVUtil", "", th)
        }
    }

    fun putInt(key: String, value: Int) {
        try {
            mmkv?.encode(key, value)
        } catch (th: Throwable) {
            Log.e("MMKVUtil", "", th)
        }
    }

    fun putLong(key: String, value: Long) {
        try {
            mmkv?.encode(key, value)
        } catch (th: Throwable) {
            Log.e("MMKVUtil", "", th)
        }
    }

    fun putString(key: String, v: String) {
        try {
            mmkv?.encode(key, v)
        } catch (th: Throwable) {
            Log.e("MMKVUtil", "", th)
        }
    }

    fun getAllKeys(): Array<String>? {
        return try {
            mmkv?.allKeys()
        } catch (th: Throwable) {
            Log.e("MMKVUtil", "", th)
            null
        }
    }

    /**
     * Once a store is open, later calls return immediately, even with a different mmapID. If
     * initialization throws, the field stays null and a later call tries again. Files go under the
     * Flutter data directory plus /mmkv. An empty mmapID opens the default instance and any other
     * value opens a named one, both in multi-process mode.
     */
    fun init(context: Context, mmapID: String = "") {
        if (mmkv != null) {
            return
        }
        try {
            // Native libraries that MMKV requests are loaded through ReLinker.
            val loadLibrary = MMKV.LibLoader { str ->
                MMKVUtil.loadLibrary(context, str)
            }
            MMKV.initialize(
                context, io.flutter.util.PathUtils.getDataDirectory(context) + "/mmkv",
                loadLibrary,
                MMKVLogLevel.LevelInfo
            )
            if (mmapID.isEmpty()) {
                mmkv = MMKV.defaultMMKV(MMKV.MULTI_PROCESS_MODE, "")
            } else {
                mmkv = MMKV.mmkvWithID(mmapID, MMKV.MULTI_PROCESS_MODE)
            }
        } catch (th: Throwable) {
            Log.e("MMKVUtil", "", th)
        }
    }

    private fun loadLibrary(context: Context, str: String) {
        ReLinker.loadLibrary(context, str)
    }

    fun remove(key: String) {
        try {
            mmkv?.removeValueForKey(key)
        } catch (th: Throwable) {
            Log.e("MMKVUtil", "", th)
        }
    }

    /**
     * Returns how many keys matched and were passed to remove. For keys a, b1 and b2 with the
     * predicate startsWith("b"), it removes b1 and b2 and returns 2. Returns 0 when the key list
     * is unavailable.
     */
    inline fun removeMatching(isMatch: (String) -> Boolean): Int {
        var count = 0
        getAllKeys()?.let { keys ->
            for (oneKey in keys) {
                if (isMatch(oneKey)) {
                    count++
                    Log.i("MMKVUtil", "remove val for key $oneKey")
                    remove(oneKey)
                }
            }
        }
        return count
    }
}
