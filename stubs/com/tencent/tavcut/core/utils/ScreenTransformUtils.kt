// Stand-in for the TavCut render SDK's transform helper: a rotation in degrees about the screen's
// normal as a quaternion.
package com.tencent.tavcut.core.utils

import org.light.lightAssetKit.components.Quaternion
import kotlin.math.cos
import kotlin.math.sin

object ScreenTransformUtils {
    fun toQuaternion(degrees: Float): Quaternion {
        val half = Math.toRadians(degrees.toDouble()) / 2
        return Quaternion(0f, 0f, sin(half).toFloat(), cos(half).toFloat())
    }
}
