/*
 * Chooses between the 64-bit and 32-bit Light asset zip names from AppUtil's arm64 check, which
 * both downloading and unpacking use.
 */
package com.tencent.icreate.render_register.lightsdk

import android.content.Context
import com.tencent.icreate.render_register.utils.AppUtil

object ProcessBitCheck {
    fun enableArm64(context: Context) = AppUtil.isEnableArm64(context)

    fun getLightResName(context: Context) =
        if (enableArm64(context)) "light_assets_64.zip" else "light_assets_32.zip"
}
