/*
 * Reports whether the Build fingerprint, model, manufacturer, brand, device or product strings
 * carry common emulator markers; any one match gives true.
 */
package com.alletia.flutter_qapm.emulator

import android.os.Build

object EmulatorDetector {
    fun isEmulator(): Boolean {
        // && binds tighter than ||, so brand and device must both start with "generic" to count as
        // one match.
        if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") || Build.MODEL.contains(
                "google_sdk"
            ) || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for x86") || Build.MANUFACTURER.contains(
                "Genymotion"
            ) || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic") || "google_sdk" == Build.PRODUCT
        ) {
            return true
        }
        return false
    }
}
