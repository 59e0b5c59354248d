/*
 * Readies the light SDK once per process. It first initialises TavCut with the licence from the
 * config, then checks and loads native libraries and assets from a versioned folder under the
 * app's files dir. When that check fails, a downloader fetches the assets and loading is tried
 * again in its completion callback. A successful load sets a flag, so later register calls report
 * success at once without initialising TavCut again.
 */
package com.tencent.icreate.render_register

import android.content.Context
import android.util.Log
import com.tencent.icreate.render_register.lightsdk.LightDownloader
import com.tencent.icreate.render_register.lightsdk.LightRegConfig
import com.tencent.icreate.render_register.lightsdk.LightSDKSoLoader
import com.tencent.icreate.render_register.lightsdk.TavCutInitHelper

object ICreateRegister {

    private var hasRegister = false
    private const val LIGHT_ASSET_DIR = "iCreate-lib"

    private fun checkAndLoad(context: Context): Boolean {
        val loader = LightSDKSoLoader()
        val localPath = getLightAssetsDir(context)
        if (loader.checkLightSDKSo(context, localPath)) {
            hasRegister = loader.loadLightAssetAndSo(localPath)
            Log.d(TAG, "Load .so file ${if (hasRegister) "success" else "failed."}.")
            return hasRegister
        } else {
            return false
        }
    }

    private fun initTavCut(context: Context, lightRegConfig: LightRegConfig) {
        val licence = lightRegConfig.licence
        TavCutInitHelper.initTavCut(
            context,
            licence.lightLicenceFile,
            licence.lightAppId,
            licence.lightAppEntry
        )
    }

    /**
     * The version is part of the path, so each asset version uses its own folder, for example
     * files/iCreate-lib/42610.
     */
    fun getLightAssetsDir(context: Context) =
        context.applicationContext.filesDir.toString() + "/" + LIGHT_ASSET_DIR + "/" + LIGHT_ASSET_VERSION


    fun register(
        context: Context,
        regConfig: LightRegConfig,
        onFailed: ((String?) -> Unit)?,
        onFinish: (Boolean) -> Unit
    ) {
        if (hasRegister) {
            onFinish(true)
            return
        }
        initTavCut(context, regConfig)
        if (checkAndLoad(context)) {
            onFinish(true)
            return
        }
        Log.d(TAG, "Missing local lightAssets, go to download.")
        // downloader
        val downloader = LightDownloader()
        downloader.download(context, regConfig, { onFailed?.invoke(it) }) {
            onFinish(checkAndLoad(context))
        }
    }
}
