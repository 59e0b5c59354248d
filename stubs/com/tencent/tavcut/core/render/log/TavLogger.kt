// Stand-in for the TavCut render SDK's logger: writes to android.util.Log.
package com.tencent.tavcut.core.render.log

import android.util.Log

object TavLogger {
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
