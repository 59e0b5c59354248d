/*
 * Chooses, from persisted patch state, whether a Flutter engine launch uses a downloaded libapp.so
 * and flutter_assets, and reacts to patch download results. downloadPatch passes a PatchCallback
 * to HotfixLibAppDownloader. On success the callback records a new-patch or revoke tag, then
 * onDownloadFinished may schedule a process kill so the next launch reads the new state.
 * checkPendingPatch later reports each tagged change once. pendingKill lives only in memory and is
 * lost when the process dies.
 */
package com.alletia.flutter.hotfix.libapp

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.alletia.common.log.AppLog
import com.alletia.flutter.ids.ConchConfig
import com.alletia.cyriren.utils.CyrirenUtil
import com.alletia.cyriren.utils.MmkvUtil
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterShellArgs
import java.io.File

object HotfixAppSoManager {
    private val enableHotfix: Boolean = ConchConfig.ENABLE_HOTFIX_APP_SO

    // 标记是否因为处于Club页面而延后了kill
    private var pendingKill = false

    fun downloadPatch(context: Context, firstCall: Boolean) {
        HotfixLibAppDownloader.getInstance()
            .checkBackDataAndDownload(context, PatchCallback(firstCall), firstCall)
    }

    private class PatchCallback(private val immediate: Boolean): PatchListener2 {

        //下载成功回调 可根据不同的msg 处理不同的操作
        override fun onSuccess(assets: AppSoPatchInfo, msg: String) {
            AppLog.i(TAG, "onSuccess msg is $msg")
            // Tags are written before the kill decision, so they are stored before any kill
            // scheduled below fires.
            onPatchResult(assets, msg)
            onDownloadFinished(immediate, msg)
        }

        //下载进度回调，不处理
        override fun onProgress(progress: Int, total: Long) {}

        //下载补丁包failed 回调
        override fun onFailed(code: Int, msg: String) { AppLog.i(TAG, "onFailed msg is $msg") }
    }

    /**
     * 构建引擎启动参数，补丁完整时使用补丁中的libapp.so和flutter_assets
     */
    fun prepareEngineLaunch(context: Context, intent: Intent): FlutterShellArgs {
        // Patch arguments are only appended to the intent's arguments, and with the config switch
        // off those arguments are returned unchanged.
        val shellArgs = FlutterShellArgs.fromIntent(intent)

        if (!ConchConfig.ENABLE_HOTFIX_APP_SO) return shellArgs
        if (HotfixAppSoUtilHolder.isPatchComplete()) {
            // Old patch directories are pruned before setCustomAssetsPath runs below, keeping only
            // the one getUnzippedPath names.
            HotfixAppSoUtilHolder.removeExpiredPatchFiles(context)
            val unzippedAssetsPath = HotfixAppSoUtilHolder.getUnzippedPath()
            val appSoPath = "$unzippedAssetsPath/libapp.so"
            if (File(appSoPath).exists()) {
                AppLog.i(TAG, "use patch file app so file")
                shellArgs.add("--aot-shared-library-name=$appSoPath")
            }
            // flutter_assets is used only when the persisted flag is exactly 1, while libapp.so is
            // used whenever the file exists.
            val enabledFlutterAssets = MmkvUtil.getInt("hotfixAppSoIncludeFlutterAssets", 0) == 1
            if (enabledFlutterAssets) {
                val patchAssetPath = "$unzippedAssetsPath/flutter_assets"
                FlutterInjector.instance().flutterLoader().setCustomAssetsPath(patchAssetPath)
                AppLog.i(TAG, "use patch flutter_assets")
            }
        } else {
            // Also reached when nothing was unzipped for this app version, since isPatchComplete
            // is false for an empty path.
            AppLog.w(TAG, "hotfix app so is enable, but patch file is not complete")
            HotfixAppSoUtilHolder.clearPatchState()
            HotfixAppSoUtilHolder.removeAllPatchFiles(context)
        }
        return shellArgs
    }

    /**
     * 根据下载结果的msg，记录应用新补丁或撤销补丁的标记
     */
    fun onPatchResult(assets: AppSoPatchInfo, msg: String) {
        when (msg) {
            "revoke_patch" -> revokePatch(assets.md5)
            "new_patch" -> applyNewPatch()
        }
    }
    fun checkPendingPatch() {
        // The new-patch tag wins when both tags are set, which leaves the revoke tag for a later
        // call. Each tag is cleared before the completeness check, so it yields at most one report
        // even when the patch is incomplete.
        if (HotfixAppSoUtilHolder.isNewPatchTagSet()) {
            HotfixAppSoUtilHolder.setNewPatchTag(false)
            if (!HotfixAppSoUtilHolder.isPatchComplete()) return
            val md5 = MmkvUtil.getString("hotfixAppSoZipMD5")
            ReportMgr.reportApplyPatch("new_patch", md5)
        } else if (HotfixAppSoUtilHolder.isRevokePatchTagSet()) {
            HotfixAppSoUtilHolder.setRevokePatchTag(false, "")
            // A revoke counts as applied only when no complete patch remains.
            if (HotfixAppSoUtilHolder.isPatchComplete()) return
            val revokeMd5 = MmkvUtil.getString("hotfixAppSoApplyRevokePatchMD5")
            ReportMgr.reportApplyPatch("revoke_patch", revokeMd5)
        }
    }

    /**
     * 下载新的补丁后设置Tag，在之后检查Tag时打点“ApplyPatch“
     * */
    private fun applyNewPatch() {
        HotfixAppSoUtilHolder.setNewPatchTag(true)
    }

    /**
     * 撤销补丁后设置Tag并记录撤销补丁的md5
     */
    private fun revokePatch(revokeMd5: String) {
        HotfixAppSoUtilHolder.setRevokePatchTag(true, revokeMd5)
    }

    /**
     * 下载完补丁后决定是否kill进程以启用补丁
     * pendingKill是一个标记，用于标记是否延后了Kill时机
     * 在Club页面中不kill，等不在Club时再kill
     * */
    fun onDownloadFinished(activityPending: Boolean, msg: String) {
        // Cases: activityPending false with a success msg only sets pendingKill. True with a
        // success msg schedules a kill unless CyrirenUtil.isTestMode() is true, in which case the
        // kill is deferred. True with any other msg flushes an earlier deferred kill outside test
        // mode. False with any other msg does nothing.
        val isMyTaskDownloadSuccess = msg == "new_patch" || msg == "revoke_patch"
        if (!activityPending) {
            if (isMyTaskDownloadSuccess) {
                pendingKill = true
            }
        } else if (isMyTaskDownloadSuccess) {
            AppLog.i(TAG, "after download patch, kill process to enable")
            if (CyrirenUtil.isTestMode()) {
                pendingKill = true
                AppLog.i(TAG, "ignore, club is in front now,wait for kill next time")
            } else {
                scheduleKill()
            }
        } else if (pendingKill) {
            AppLog.i(TAG, "after download patch, kill process to enable")
            if (!CyrirenUtil.isTestMode()) {
                pendingKill = false
                scheduleKill()
            }
        }
    }

    // 延后1秒执行killProcessIfNotInClub方法
    private fun scheduleKill() {
        // The kill runs on the main thread one second later, and test mode is checked again then,
        // which can defer it once more.
        Handler(Looper.getMainLooper()).postDelayed({
            killProcessIfNotInClub()
        }, 1000)
    }

    private fun killProcessIfNotInClub() {
        if (!CyrirenUtil.isTestMode()) {
            AppLog.i(TAG, "kill process")
            android.os.Process.killProcess(android.os.Process.myPid())
        } else {
            pendingKill = true
            AppLog.i(TAG, "ignore kill process, in club now")
        }
    }

    fun isHotfixEnabled(): Boolean {
        return enableHotfix
    }

    private const val TAG = "HotfixAppSoMgr"
}
