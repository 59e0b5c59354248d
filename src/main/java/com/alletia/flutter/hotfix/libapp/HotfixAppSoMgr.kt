/*
 * Gives the app one entry point for the libapp.so hotfix. downloadPatch starts the downloader with
 * a HotfixCallback, and prepareFlutterEngine builds the Flutter shell arguments so that a complete
 * unzipped patch replaces the bundled libapp.so and, when flagged, flutter_assets. On a successful
 * download the callback first stores a new-patch or revoke tag through onPatchApplied.
 * handlePatchResult then decides whether to kill the process so the next start loads the patch,
 * and the in-memory pendingKill flag carries that decision across calls. checkPatchTags, called
 * later, clears the stored tags and reports the applied patch.
 */
package com.alletia.flutter.hotfix.libapp

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.cyriren.util.MMKVUtil
import app.cyriren.util.CyrirenUtil
import com.alletia.common.log.Logger2
import com.alletia.flutter.im.Flags
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterShellArgs
import java.io.File

/**
 * 外部使用的对象，不需要关心细节
 */
object HotfixAppSoMgr {
    /**
     * Read once, when the object is first used; prepareFlutterEngine reads
     * Flags.ENABLE_HOTFIX_APP_SO directly instead of this cached value.
     */
    private val ENABLED: Boolean = Flags.ENABLE_HOTFIX_APP_SO
    fun isEnabled(): Boolean {
        return ENABLED
    }

    /**
     * fromDownload goes to the downloader and to the callback, where handlePatchResult uses it to
     * choose between recording a pending kill and acting on it.
     */
    fun downloadPatch(context: Context, fromDownload: Boolean) {
        HotfixLibAppDownloader.getInstance()
            .checkBackDataAndDownload(context, HotfixCallback(fromDownload), fromDownload)
    }

    /**
     * Held only in memory: it is set when a kill has to wait and cleared just before a kill is
     * scheduled.
     */
    private var pendingKill = false
    /**
     * Starts from the intent's own shell arguments and only adds to them, so with the hotfix
     * switch off the intent's arguments come back unchanged.
     */
    fun prepareFlutterEngine(context: Context, intent: Intent): FlutterShellArgs {
        val flutterArgs = FlutterShellArgs.fromIntent(intent)
        if (!Flags.ENABLE_HOTFIX_APP_SO) {
            return flutterArgs
        }
        // Expired directories are cleared only when the current unzip directory is complete, and
        // removeExpiredPatchFiles keeps that directory, so the patch used below survives the
        // cleanup.
        if (HotfixAppSoUtil.isPatchComplete()) {
            HotfixAppSoUtil.removeExpiredPatchFiles(context)
            val localPath = HotfixAppSoUtil.getUnzippedPath()
            // Example: with a stored unzip path of .../hotfix_app_so/x, the engine is told to load
            // .../hotfix_app_so/x/libapp.so instead of the bundled library.
            val localAppSo = "$localPath/libapp.so"
            if (File(localAppSo).exists()) {
                Logger2.debug("HotfixAppSoMgr", "use patch file app so file")
                flutterArgs.add("--aot-shared-library-name=$localAppSo")
            }
            // The stored flag, not the folder itself, decides whether assets are redirected; when
            // the flag is 1, isPatchComplete has already required the flutter_assets folder.
            if (MMKVUtil.getInt("hotfixAppSoIncludeFlutterAssets", 0) == 1) {
                FlutterInjector.instance().flutterLoader()
                    .setCustomAssetsPath("$localPath/flutter_assets")
                Logger2.debug("HotfixAppSoMgr", "use patch flutter_assets")
            }
        } else {
            Logger2.error("HotfixAppSoMgr", "hotfix app so is enable, but patch file is not complete")
            // State is cleared before the files so that isZipMd5Changed reports any cloud md5 as
            // new; the file removal itself is skipped while a custom assets path is set.
            HotfixAppSoUtil.clearPatchState()
            HotfixAppSoUtil.removeAllPatchFiles(context) //不完整就删了重来
        }
        return flutterArgs
    }

    /**
     * Progress is ignored and a failure is only logged, so only a success changes state.
     */
    class HotfixCallback(private val fromDownload: Boolean) : PatchCallback, PatchListener2 {
        override fun onProgress(progress: Int, total: Long) {
        }

        override fun onSuccess(assets: AppSoPatchInfo, msg: String) {
            Logger2.debug("HotfixAppSoMgr", "onSuccess msg is $msg")
            // The tag is stored before any kill is scheduled, so checkPatchTags can report the
            // patch after the restart.
            onPatchApplied(assets, msg)
            handlePatchResult(fromDownload, msg)
        }

        override fun onFailed(code: Int, msg: String) {
            Logger2.debug("HotfixAppSoMgr", "onFailed msg is $msg")
        }
    }

    /**
     * A call with fromDownload=false only records a pending kill for a patch change. A later call
     * with fromDownload=true and any other msg carries out that kill. The process is never killed
     * while CyrirenUtil.enabledValue is true; the kill stays pending.
     */
    fun handlePatchResult(fromDownload: Boolean, msg: String) {
        val isPatchMsg = msg == "new_patch" || msg == "revoke_patch"
        if (!fromDownload) {
            if (isPatchMsg) pendingKill = true
            return
        }

        if (!isPatchMsg) {
            if (pendingKill) {
                Logger2.debug("HotfixAppSoMgr", "after download patch, kill process to enable")
                // Returning here leaves pendingKill true, so the next download result without a
                // patch message tries the kill again.
                if (CyrirenUtil.enabledValue) return
                pendingKill = false
                scheduleKillProcess()
            }
            return
        }

        // A patch message arriving from a download schedules the kill whatever pendingKill holds.
        Logger2.debug("HotfixAppSoMgr", "after download patch, kill process to enable")
        if (CyrirenUtil.enabledValue) {
            pendingKill = true
            Logger2.debug("HotfixAppSoMgr", "ignore, club is in front now,wait for kill next time")
            return
        }
        scheduleKillProcess()
    }

    /**
     * Posting with a one-second delay lets the current callback return first, and enabledValue is
     * checked again when the delay ends because it may have changed.
     */
    private fun scheduleKillProcess() {
        Handler(Looper.getMainLooper()).postDelayed({ killProcessIfNotInClub() }, 1000)
    }

    /**
     * If the kill is refused here, pendingKill is set again so that a later handlePatchResult call
     * with fromDownload=true retries it.
     */
    private fun killProcessIfNotInClub() {
        if (!CyrirenUtil.enabledValue) {
            Logger2.debug("HotfixAppSoMgr", "kill process")
            android.os.Process.killProcess(android.os.Process.myPid())
        } else {
            pendingKill = true
            Logger2.debug("HotfixAppSoMgr", "ignore kill process, in club now")
        }
    }

    /**
     * A new-patch tag is reported only if the patch is complete, and a revoke tag only if no
     * complete patch remains. Either tag is cleared before that check, so each one is reported at
     * most once. If both are set, the new-patch tag is handled first and the revoke tag waits for
     * a later call.
     */
    fun checkPatchTags() {
        if (HotfixAppSoUtil.hasNewPatchTag()) {
            HotfixAppSoUtil.setNewPatchTag(false)
            if (!HotfixAppSoUtil.isPatchComplete()) return
            val md5 = MMKVUtil.getString("hotfixAppSoZipMD5")
            HotfixAppSoReport.reportApplyPatch(
                "new_patch",
                md5
            )
        } else if (HotfixAppSoUtil.hasRevokePatchTag()) {
            HotfixAppSoUtil.setRevokePatchTag(false, "")
            if (HotfixAppSoUtil.isPatchComplete()) return
            val md5 = MMKVUtil.getString("hotfixAppSoApplyRevokePatchMD5")
            HotfixAppSoReport.reportApplyPatch(
                "revoke_patch",
                md5
            )
        }
    }

    /**
     * Messages other than new_patch and revoke_patch store nothing.
     */
    fun onPatchApplied(assets: AppSoPatchInfo, msg: String) {
        if (msg == "revoke_patch") {
            // The md5 sent with the revoke is kept so that checkPatchTags can report it.
            applyRevokePatch(assets.md5)
        } else if (msg == "new_patch") {
            markNewPatchTag()
        }
    }

    private fun markNewPatchTag() {
        HotfixAppSoUtil.setNewPatchTag(true)
    }

    private fun applyRevokePatch(oldAppSoMD5: String) {
        HotfixAppSoUtil.setRevokePatchTag(true, oldAppSoMD5)
    }
}
