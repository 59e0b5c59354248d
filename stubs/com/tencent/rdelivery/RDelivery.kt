// Stand-in for the RDelivery remote-config SDK: the members its resource hub calls. There is no
// delivery server; a business event is logged and sent nowhere.
package com.tencent.rdelivery

import android.util.Log

class RDelivery {
    fun reportBusinessEvent(reportType: String, map: Map<String, String>) {
        Log.i("RDelivery", "event $reportType $map not sent")
    }
}
