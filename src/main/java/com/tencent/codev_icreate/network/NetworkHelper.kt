/*
 * Sets up the shared RequestHelper with callbacks that supply auth and client metadata for its
 * requests. The user type is parsed once when init runs and is captured, along with the context,
 * package name and user id, by the anonymous IInitInterface. The device model is read lazily and
 * kept in mode.
 */
package com.tencent.codev_icreate.network

import android.content.Context
import android.os.Build
import com.tencent.codev_icreate.UeApi
import com.tencent.codev_icreate.utils.FakeDeviceUtils
import com.tencent.icreate_network.IInitInterface
import com.tencent.icreate_network.RequestHelper
import com.tencent.icreate_network.entity.AuthEntity

internal object NetworkHelper {
    private var mode = ""

    /**
     * Reads Build.MODEL on first use and reuses it after that; while the model string is empty, it
     * is read again on each call.
     */
    private fun getMode(): String {
        if (mode.isEmpty()) {
            mode = Build.MODEL
        }
        return mode
    }

    fun init(context: Context, packageName: String, userId: String) {
        // A login type that is not numeric falls back to 3. Later changes to the login type are
        // not seen until init runs again.
        val userType = UeApi.getLoginUserType().toIntOrNull() ?: 3

        RequestHelper.init(object : IInitInterface {
            // A new AuthEntity is built on every call, so the device id is obtained from
            // FakeDeviceUtils each time.
            override fun authInfo(): AuthEntity {
                return AuthEntity(
                    iBiz = 360,
                    openId = userId,
                    source = "codev",
                    userLoginType = userType,
                    deviceId = FakeDeviceUtils.obtainDeviceId(context)
                )
            }

            // toMap returns a read-only copy, so the receiver cannot change this map.
            override fun clientInfo(): Map<String, Any> {
                return mutableMapOf<String, Any>(
                    "appName" to "codev",
                    "appVer" to "0.5.21",
                    "appBuId" to packageName,
                    "devId" to "iCreate",
                    "devMod" to getMode(),
                    "source" to "codev",
                    "osName" to "Android",
                    "userId" to userId,
                    "userType" to userType,
                ).toMap()
            }
        })
    }
}
