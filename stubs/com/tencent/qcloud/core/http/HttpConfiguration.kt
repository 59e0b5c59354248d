// Stand-in for the COS SDK's HTTP settings: the device clock (in seconds) that signatures use.
package com.tencent.qcloud.core.http

object HttpConfiguration {
    @JvmStatic
    fun getDeviceTimeWithOffset(): Long = System.currentTimeMillis() / 1000
}
