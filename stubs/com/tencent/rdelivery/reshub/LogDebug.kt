// Stand-in for the ResHub resource hub's debug log: writes to android.util.Log.
package com.tencent.rdelivery.reshub

import android.util.Log

object LogDebug {
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
