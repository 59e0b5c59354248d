/*
 * Combines an API-level-specific DeviceCheck with a RootBeer check and reports root when either
 * one is positive.
 */
package com.alletia.flutter_qapm.root

import android.content.Context
import android.os.Build
import com.scottyab.rootbeer.RootBeer

object RootDetector {
    private fun checkRootByVendor(context: Context): Boolean {
        val rootBeer = RootBeer(context)
        // The brand match is case-sensitive, so only brands that contain these exact substrings
        // take the o() branch.
        return if (Build.BRAND.contains("oneplus") || Build.BRAND.contains("moto") || Build.BRAND.contains(
                "Xiaomi"
            )
        ) {
            rootBeer.o()
        } else rootBeer.n()
    }

    fun isDeviceRooted(context: Context): Boolean {
        val deviceCheck: DeviceCheck = if (Build.VERSION.SDK_INT >= 23) {
            DeviceCheckApi23()
        } else {
            DeviceCheckLegacy()
        }
        // || short-circuits, so the RootBeer check runs only when deviceCheck.check() returns
        // false.
        return deviceCheck.check() || checkRootByVendor(context)
    }
}
