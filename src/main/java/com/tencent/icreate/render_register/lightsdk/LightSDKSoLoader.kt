/*
 * Checks whether the essential native libraries are in the Light assets directory and unpacks the
 * downloaded zip there when they are not. It then installs the assets and loads those libraries
 * through TavCut, with checkLightSDKSo preparing the files that loadLightAssetAndSo hands over.
 */
package com.tencent.icreate.render_register.lightsdk

import android.content.Context
import android.util.Log
import com.tencent.icreate.render_register.utils.unzip
import com.tencent.tavcut.core.TavCut
import com.tencent.tavcut.core.config.DynamicSoConfig
import com.tencent.videocut.utils.FileUtils
import java.io.File

class LightSDKSoLoader {
    fun checkLightSDKSo(
        context: Context,
        lightAssetsDir: String
    ): Boolean {
        if (checkEssentialSo(lightAssetsDir)) {
            return true
        }
        val resZipFile = File(lightAssetsDir + File.separatorChar + ProcessBitCheck.getLightResName(context))
        if (!resZipFile.exists()) {
            return false
        }

        resZipFile.unzip(File(lightAssetsDir))
        FileUtils.delete(resZipFile)
        Log.d("ICreate-Register", "Local already has lightAssets, go to register.")

        // Recurses once after unpacking. The zip has been deleted by then, so if libraries are
        // still missing the second pass returns false instead of looping.
        return checkLightSDKSo(context, lightAssetsDir)
    }

    fun loadLightAssetAndSo(resPath: String): Boolean {
        TavCut.installLightAssets(resPath)
        // Returns TavCut.loadSo's result for all four libraries, each addressed as resPath plus
        // its file name.
        return TavCut.loadSo(essentialSoList.map {
            DynamicSoConfig(resPath, it)
        })
    }

    private val essentialSoList = listOf(
        "libc++_shared.so",
        "libv8jni.so",
        "libace_zplan.so",
        "liblight-sdk.so"
    )
    private fun checkEssentialSo(lightAssetsDir: String): Boolean {
        essentialSoList.forEach {
            val soPath = lightAssetsDir + File.separatorChar + it
            val soFile = File(soPath)
            if (!soFile.exists()) {
                return false
            }
        }

        return true
    }
}
