// Stand-in for the Douyin open SDK's entry point: it keeps the app's client key and creates the
// API an activity calls (see DouYinOpenApi).
package com.bytedance.sdk.open.douyin

import android.app.Activity
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi

class DouYinOpenConfig(val clientKey: String)

object DouYinOpenApiFactory {
    var config: DouYinOpenConfig? = null
        private set
    var logEnable = false
        private set

    @JvmStatic
    fun setLogEnable(enable: Boolean) {
        logEnable = enable
    }

    @JvmStatic
    fun init(config: DouYinOpenConfig): Boolean {
        this.config = config
        return true
    }

    @JvmStatic
    fun create(activity: Activity): DouYinOpenApi = DouYinOpenApi(activity)
}
