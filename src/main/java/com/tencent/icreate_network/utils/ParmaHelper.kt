/*
 * Appends a map's entries to a URL as key=value query pairs in the map's iteration order, writing
 * each value with toString and skipping empty keys.
 */
package com.tencent.icreate_network.utils

object ParmaHelper {
    fun appendParams(url: String, params: Map<String, Any>): String {
        if (url.isEmpty() || params.isEmpty()) {
            return url
        }
        val urlBuilder = StringBuilder(url)
        if (!url.contains("?")) {
            urlBuilder.append("?")
        }
        params.forEach { (key, value) ->
            if (key.isNotEmpty()) {
                // No "&" is added right after "?", so URL "a" gives "a?x=1" while "a?b=1" gives
                // "a?b=1&x=1".
                if (!urlBuilder.endsWith("?")) {
                    urlBuilder.append("&")
                }
                urlBuilder.append(key).append("=").append(value)
            }
        }
        return urlBuilder.toString()
    }
}
