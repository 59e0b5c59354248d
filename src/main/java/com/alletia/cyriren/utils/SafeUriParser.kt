/*
 * Reads query parameters from URL strings with android.net.Uri and returns a default instead of
 * null. When Uri yields nothing or throws, it falls back to a hand-written split of the query
 * text.
 */
package com.alletia.cyriren.utils

import android.net.Uri
import com.alletia.common.log.AppLog

object SafeUriParser {

    /**
     * An absent or empty value tries extractQueryParam, then defVal. A non-hierarchical string
     * such as mailto:a?k=v makes getQueryParameter throw; after logging, the fallback still
     * returns v. Uri decodes the value, but the fallback returns it undecoded.
     */
    fun getQueryParam(url: String, key: String, defVal: String = ""): String {
        try {
            val result = Uri.parse(url).getQueryParameter(key)
            if (result.isNullOrEmpty()) {
                val extractUrl = extractQueryParam(url, key)
                return extractUrl ?: defVal
            }
            return result
        } catch (ee: Exception) {
            AppLog.error("SafeParseUri", "parse url failed: $url", ee)
        }
        return extractQueryParam(url, key) ?: defVal
    }

    // Manual fallback that splits the text after "?" on "&" and "="
    fun extractQueryParam(uri: String, key: String): String? {
        try {
            if (uri.contains("=").not()) {
                return null
            }
            val queryStartIndex = uri.indexOf("?")
            if (queryStartIndex < 0) {
                return null
            }
            val query = uri.subSequence(queryStartIndex + 1, uri.length)
            if (query.isEmpty()) {
                return null
            }
            // The first pair whose name matches wins, and with ?a=b=c the key a yields b. A
            // matching name with no = makes split[1] throw, and the catch turns that into null.
            query.split("&").forEach {
                val split = it.split("=")
                if (split[0] == key) {
                    return split[1]
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            AppLog.error("SafeParseUri", "", e)
        }
        return null
    }

    /**
     * Returns null whenever parsing throws, including for a null uri.
     */
    fun parseUri(uri: String?): Uri? {
        var uriObj: Uri? = null
        try {
            uriObj = Uri.parse(uri)
        } catch (tr: Throwable) { }
        return uriObj
    }

}
