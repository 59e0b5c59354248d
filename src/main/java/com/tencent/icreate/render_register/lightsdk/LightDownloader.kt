/*
 * Downloads the Light SDK asset zip that matches the process ABI into the Light assets directory,
 * optionally driving a loading panel from the config. The public download shows the panel, then
 * the private overload picks the zip name and the URL from the same enableArm64 check so the two
 * agree, and requestForLightSDK hands them to DownloadManager. Download events come back through a
 * DownLoadHandler and are turned into progress, failure and success lambdas. The panel is
 * dismissed on either outcome before the caller's callback runs.
 */
package com.tencent.icreate.render_register.lightsdk

import android.content.Context
import com.tencent.icreate.download.DownloadEntity
import com.tencent.icreate.download.DownloadManager
import com.tencent.icreate.render_register.ICreateRegister
import com.tencent.icreate.render_register.entity.LightURLConfig
import com.tencent.icreate_network.download.DownLoadHandler

class LightDownloader {
    /**
     * The Throwable from the download is reduced to its message, so onFailed receives null when
     * the handler reports no exception.
     */
    fun download(
        context: Context,
        regConfig: LightRegConfig,
        onFailed: (String?) -> Unit,
        onSuccess: (String) -> Unit
    ) {
        // The panel is shown before the request starts and is dismissed only inside the failure
        // and success wrappers, so progress updates land on a panel that is already visible.
        showDialogIfNeeded(regConfig)
        download(
            context,
            regConfig,
            { handleProgressIfNeeded(regConfig, it) },
            {
                dismissDialogIfNeeded(regConfig)
                onFailed(it?.message)
            },
            {
                dismissDialogIfNeeded(regConfig)
                onSuccess(it)
            }
        )
    }

    private fun download(
        context: Context,
        config: LightRegConfig,
        onProgress: (Float) -> Unit,
        onFailed: (Throwable?) -> Unit,
        onSuccess: (String) -> Unit
    ) {
        requestForLightSDK(
            ProcessBitCheck.getLightResName(context),
            ICreateRegister.getLightAssetsDir(context),
            lightUrl(context, config.lightURLConfig),
            onProgress,
            onFailed,
            onSuccess
        )
    }

    private fun handleProgressIfNeeded(config: LightRegConfig, progress: Float) {
        if (config.isShowDialog) {
            config.loadingDialog.updateProgress(progress)
        }
    }

    private fun lightUrl(context: Context, config: LightURLConfig): String {
        return if (ProcessBitCheck.enableArm64(context)) {
            config.bit64Url
        } else {
            config.bit32Url
        }
    }

    private fun showDialogIfNeeded(config: LightRegConfig) {
        if (config.isShowDialog) {
            config.loadingDialog.show()
        }
    }

    private fun dismissDialogIfNeeded(config: LightRegConfig) {
        if (config.isShowDialog) {
            config.loadingDialog.dismiss()
        }
    }

    private fun requestForLightSDK(
        resName: String,
        lightAssetsDir: String,
        url: String,
        progressCallback: (Float) -> Unit,
        failedCallback: (Throwable?) -> Unit,
        successCallback: (String) -> Unit
    ) {
        DownloadManager.downloadRes(
            DownloadEntity(url, resName, lightAssetsDir),
            object : DownLoadHandler() {
                // A completed call with status false is still reported as a failure. On success
                // the callback gets the assets directory rather than filePath, since that
                // directory is where LightSDKSoLoader.checkLightSDKSo looks for the zip.
                override fun onSuccess(status: Boolean, startPos: Long?, filePath: String?) {
                    super.onSuccess(status, startPos, filePath)
                    if (status) {
                        successCallback(lightAssetsDir)
                    } else {
                        failedCallback(Throwable("Status is false."))
                    }
                }

                override fun onFailure(messages: String?, e: Throwable?) {
                    super.onFailure(messages, e)
                    failedCallback(e)
                }

                override fun onProgress(progress: Float) {
                    super.onProgress(progress)
                    progressCallback(progress)
                }
            })
    }
}
