/*
 * Copies each entry of data into a java.util.Properties under the same key.
 */
package com.tencent.codev_icreate.utils

import java.util.Properties

object Reporter {

    private const val TAG = "Reporter"

    fun report(eventId: String, data: Map<String, Any> = emptyMap()) {
        val properties = Properties().apply { data.forEach { (k, v) -> put(k, v) } }
    }

}
