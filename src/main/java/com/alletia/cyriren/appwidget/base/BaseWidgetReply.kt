/*
 * Gson-mapped reply base that adds the widget config, a server-returned md5 and a string map to
 * Result.
 */
package com.alletia.cyriren.appwidget.base

import androidx.annotation.Keep
import com.alletia.cyriren.appwidget.friend.Config
import com.alletia.cyriren.utils.net.Result

@Keep
open class BaseWidgetReply : Result() {
    var config: Config? = null

    var md5/*远端返回值 */: String = ""
    var kv: Map<String, String> =
        emptyMap()
}
