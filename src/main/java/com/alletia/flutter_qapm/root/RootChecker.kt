/*
 * Reports root by combining a detector chosen by SDK level with RootBeer. Because of short-circuit
 * evaluation, RootBeer runs only when the primary detector reports not rooted.
 */
package com.alletia.flutter_qapm.root

import android.content.Context
import android.os.Build
import com.scottyab.rootbeer.RootBeer

object RootChecker {
    fun isDeviceRooted(context: Context) : Boolean {
        // Android 6.0 及以上与以下使用不同的检测器
        val primaryDetector = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            MarshmallowRootDetector() else LegacyRootDetector()
        return primaryDetector.isRooted() || isRootedByRootBeer(context)
    }

    // oneplus、moto、Xiaomi 品牌使用RootBeer的另一种检测方式
    private fun isRootedByRootBeer(context: Context): Boolean {
        val rootBeer = RootBeer(context)
        // contains is case-sensitive, so a brand reported as "OnePlus" takes the full isRooted
        // path.
        return if (Build.BRAND.contains("oneplus") || Build.BRAND.contains("moto") || Build.BRAND.contains("Xiaomi")) {
            rootBeer.isRootedWithoutBusyBoxCheck()
        } else {
            rootBeer.isRooted()
        }
    }
}
