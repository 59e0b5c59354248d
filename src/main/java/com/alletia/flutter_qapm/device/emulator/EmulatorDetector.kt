/*
 * Answers the plugin's isRealDevice query using static Build fields only.
 */
package com.alletia.flutter_qapm.device.emulator

import android.os.Build

/**
 * Emulator detection utilities
 */
object EmulatorDetector {
    /**
     * Returns true when any single Build check matches. Only brand and device must match together,
     * with both starting with "generic".
     */
    fun isEmulator(): Boolean {
        return Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.startsWith("unknown") ||
            Build.MODEL.contains("google_sdk") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for x86") ||
            Build.MANUFACTURER.contains("Genymotion") ||
            (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
            "google_sdk" == Build.PRODUCT
    }
}
