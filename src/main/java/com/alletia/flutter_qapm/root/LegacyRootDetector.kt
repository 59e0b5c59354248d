package com.alletia.flutter_qapm.root

import android.os.Build
import java.io.File

/**
 * Root check for releases before Android 6.0: a build signed with test keys, or an su binary in
 * one of the usual places.
 */
open class LegacyRootDetector {
    open fun isRooted(): Boolean {
        return Build.TAGS?.contains("test-keys") == true || SU_PATHS.any { File(it, "su").exists() }
    }

    companion object {
        private val SU_PATHS = listOf(
            "/system/bin", "/system/xbin", "/sbin", "/system/sd/xbin", "/system/bin/failsafe", "/data/local/xbin",
            "/data/local/bin", "/data/local", "/su/bin"
        )
    }
}
