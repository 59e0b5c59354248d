// Stand-in for the Beacon analytics SDK: it keeps its settings and sends nothing.
package com.tencent.beacon.event.open

import android.content.Context

/**
 * start keeps only the app key, unlike Beacon, which starts reporting.
 */
class BeaconConfig private constructor() {
    class Builder {
        fun build() = BeaconConfig()
    }

    companion object {
        fun builder() = Builder()
    }
}

class BeaconReport private constructor() {
    private var channel: String? = null
    private var key: String? = null

    fun setChannelID(channelID: String) {
        channel = channelID
    }

    fun start(context: Context, appKey: String, config: BeaconConfig) {
        key = appKey
    }

    companion object {
        private val instance = BeaconReport()

        fun getInstance() = instance
    }
}
