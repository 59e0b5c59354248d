package com.alletia.flutter_qapm.root

/**
 * Root check for Android 6.0 and later, whose toybox has `which`: the legacy checks, then an su
 * found anywhere on the shell's PATH.
 */
class MarshmallowRootDetector : LegacyRootDetector() {
    override fun isRooted(): Boolean {
        if (super.isRooted()) return true
        return try {
            val process = Runtime.getRuntime().exec(arrayOf("which", "su"))
            try {
                process.inputStream.bufferedReader().use { it.readLine() } != null
            } finally {
                process.errorStream.close()
                process.destroy()
            }
        } catch (e: Exception) {
            false
        }
    }
}
