/*
 * Returns a device id kept in private SharedPreferences, creating a random UUID on first use and
 * saving it so later calls get the same value.
 */
package com.tencent.codev_icreate.utils

import android.content.Context
import java.util.UUID

object FakeDeviceUtils {

    private const val FAKE_DATA = "icreate_fake_data"
    private const val DEVICE_ID = "fake_device_id"

    fun obtainDeviceId(context: Context): String {
        context
            .getSharedPreferences(FAKE_DATA, Context.MODE_PRIVATE)
            .apply {
                var id = getString(
                    DEVICE_ID, ""
                )
                if (id.isNullOrEmpty()) {
                    id = UUID.randomUUID().toString()
                    edit().putString(DEVICE_ID, id).apply()
                }
                // This return inside the inline apply lambda exits obtainDeviceId itself, even
                // before the asynchronous write completes.
                return id
            }
    }


}
