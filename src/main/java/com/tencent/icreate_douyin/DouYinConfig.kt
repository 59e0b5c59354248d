/*
 * Holds the client key that douYinInit reads to build the SDK config, so set it before
 * initialising.
 */
package com.tencent.icreate_douyin

object DouYinConfig {
    /**
     * 抖音开放平台申请应用时生成的ClientKey，第三方应用的唯一标识
     */
    @JvmField
    var clientKey = "YOUR_DOUYIN_CLIENT_KEY"

    /**
     * 设置抖音开放平台申请应用时生成的ClientKey，第三方应用的唯一标识
     */
    fun setClientKey(key: String) {
        this.clientKey = key
    }
}
