package com.tencent.icreate_network

object RequestHost {

    /**
     * 正式服地址
     */
    private const val GT_API = "https://api.example/"
    private const val GT_API_DEV = "https://dev.api.example/"

    /**
     * 是否为开发模式
     */
    private var useDev = false

    /**
     * Read on every request, so switching useDev only affects later calls. A backend on this
     * machine (system property "cyriren.backend"), when one is set, stands in for both hosts.
     */
    fun getHost() = System.getProperty("cyriren.backend")?.plus("/") ?: if (useDev) {
        GT_API_DEV
    } else {
        GT_API
    }

    fun useDev(boolean: Boolean) {
        this.useDev = boolean
    }
}
