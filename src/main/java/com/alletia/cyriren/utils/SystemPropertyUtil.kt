/*
 * Looks up a system property through reflection on android.os.SystemProperties.get(key, def). Any
 * failure in the lookup or the call returns def instead.
 */
package com.alletia.cyriren.utils

/** Reads android.os.SystemProperties, which apps reach only through reflection. */
object SystemPropertyUtil {
    fun getProperty(key: String, def: String): String? {
        return try {
            Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java, String::class.java)
                .invoke(null, key, def) as String?
        } catch (e: Throwable) {
            def
        }
    }
}
