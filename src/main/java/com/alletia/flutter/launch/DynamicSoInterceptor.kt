/*
 * Decides whether libapp.so and libflutter.so in the OBB library directory are usable, and makes
 * that directory loadable. canLaunch checks both files, against an MD5 table keyed by ABI unless
 * the stored app version shows they were already checked. It then injects the directory into the
 * class loader's native search path and reports timings. handleIntent runs canLaunch for each
 * intent, sets up routing for two actions, and starts background extraction from the OBB when the
 * check fails. Checked versions are stored in MMKV, while launchChecked and the unzipping flags
 * belong to each instance.
 */
package com.alletia.flutter.launch

import android.content.Context
import android.content.Intent
import android.util.Log
import com.evrivel.ue4.LibraryLoaderHelper
import com.alletia.common.log.AppLog
import com.alletia.flutter.const_.SoConst
import com.alletia.flutter.ids.ConchConfig
import com.alletia.flutter.util.SoInjector
import com.alletia.cyriren.utils.CyrirenUtil
import com.alletia.cyriren.utils.MmkvUtil
import com.alletia.cyriren.utils.UserManager
import com.alletia.cyriren.utils.report.TDMReportUtil
import java.io.File

class DynamicSoInterceptor(context: Context) : BaseInterceptor(context) {

    /**
     * Volatile so that the worker thread's reset in finally is seen by later calls on other
     * threads.
     */
    @Volatile
    private var appSoUnzipping = false

    @Volatile
    private var flutterSoUnzipping = false

    /**
     * Set only after the class loader's description is seen to contain the library directory, so
     * canLaunch repeats the full check until then.
     */
    private var launchChecked = false

    /**
     * Returns true when the file is known good or its MD5 matches, and false when the MD5 differs.
     */
    private fun verifySo(key: String, soName: String): Boolean {
        val soDir = CyrirenUtil.getObbLibDir(appContext)
        val pluginLibrary = File(soDir, soName)
        // Hashing happens only when the stored version differs from the current version name or
        // the file is missing.
        val isMatchMd5 = if (!isSoUpToDate(key, pluginLibrary)) {
            val cost = System.currentTimeMillis()
            // The table is keyed by ABI: "libapp.so_arm64", or "libapp.so_armeabi" on 32-bit.
            val abi = if (CyrirenUtil.getCpuArch() == "arm64") "arm64" else "armeabi"
            val referMd5 = SoConst.MAP_MD5_SO["${soName}_$abi"] ?: ""
            val isMatchMd5 = Md5Checker.verifyMd5(pluginLibrary, referMd5)
            Log.d("SMInterceptor", "checkWhetherLaunch $soName md5 check cost: ${System.currentTimeMillis() - cost}")
            if (!isMatchMd5) {
                // Deleting the bad file also makes isSoUpToDate fail on later calls, so the file
                // is hashed again after it is re-extracted.
                pluginLibrary.delete()
                Log.d("SMInterceptor", "$soName is mismatch md5")
                return false
            } else {
                // Stores the version only after a successful match, so later calls for this
                // version skip the hash.
                recordSoVersion(key)
                true
            }
        } else {
            Log.d("SMInterceptor", "$soName has verified,no need to check md5")
            true
        }
        return isMatchMd5
    }

    private fun initRouter(intent: Intent) {
        try {
            val jc = intent.getStringExtra("init_router")
            // A missing extra makes !! throw, and that throw, like any failure in initFromUrl, is
            // only logged.
            UserManager.getInstance().initFromUrl(jc!!)
        } catch (e: Throwable) {
            e.printStackTrace()
            AppLog.e("SMInterceptor", "initCore", e)
        }
    }


    /**
     * Md5校验，仅SDK update时进行
     * 如果SDK版本号不一样，认为需要更新
     * @param key storage key of the recorded SDK version
     * @param file File
     */
    private fun isSoUpToDate(key: String, file: File): Boolean {
        val sdkVersion = MmkvUtil.getString(key)
        // The version comparison ignores case, and the file must still exist, so a file deleted by
        // hand forces a new MD5 check.
        return (sdkVersion.equals(UserManager.getInstance().getVersionName(), ignoreCase = true) && file.exists())
    }

    private fun recordSoVersion(key: String) {
        MmkvUtil.putString(key, UserManager.getInstance().getVersionName())
    }

    /**
     * when the so files fail verification, unzip them from obb
     */
    private fun unzipSoFromObb() {
        Log.d("SMInterceptor", "tryUnzipSoFromObb()")
        //check whether exist libXXX.so file and check MD5
        if (!verifySo("slice_app_so_sdk_ver", "libapp.so")) {
            // While an extraction thread for this library runs, a second one is not started.
            if (appSoUnzipping) {
                Log.d("SMInterceptor", "is trying unzip app.so ")
            } else {
                Log.d("SMInterceptor", "app mismatch md5 unzip")
                appSoUnzipping = true
                Thread {
                    try {
                        CyrirenUtil.decompressSoFile(appContext, "libapp.so")
                    } finally {
                        // Clears the flag in finally, even if decompression throws, so a later
                        // call can try again.
                        appSoUnzipping = false
                    }
                }.start()
            }
        }
        // Runs whether or not the libapp.so step above ran, so both libraries can be extracting at
        // once.
        if (!verifySo("slice_flutter_so_sdk_ver", "libflutter.so")) {
            if (flutterSoUnzipping) {
                Log.d("SMInterceptor", "is trying unzip flutter.so ")
            } else {
                Log.d("SMInterceptor", "flutter mismatch md5 unzip")
                flutterSoUnzipping = true
                Thread {
                    try {
                        CyrirenUtil.decompressSoFile(appContext, "libflutter.so")
                    } finally {
                        flutterSoUnzipping = false
                    }
                }.start()
            }
        }
    }


    override fun canLaunch(): Boolean {
        // With dynamic libraries disabled, no file check or injection takes place.
        if (!ConchConfig.useDynamicSo) {
            Log.d("SMInterceptor", "not use dynamic so and no need check")
            return true
        }
        if (launchChecked) {
            Log.d("SMInterceptor", "has checked and can launch success")
            return true
        }
        try {
            val soDir = CyrirenUtil.getObbLibDir(appContext)
            val cost = System.currentTimeMillis()

            var appSoCost: Long
            var flutterSoCost: Long

            //check whether exist libXXX.so file and check MD5
            if (!verifySo("slice_app_so_sdk_ver", "libapp.so")) {
                return false
            }
            // Timings come from one start time, e.g. start 1000, 1030 after libapp.so and 1080
            // after libflutter.so give appSoCost 30 and flutterSoCost 80 - 30 = 50.
            appSoCost = System.currentTimeMillis() - cost

            if (!verifySo("slice_flutter_so_sdk_ver", "libflutter.so")) {
                return false
            }
            flutterSoCost = (System.currentTimeMillis() - cost) - appSoCost

            Log.d("SMInterceptor", "checkWhetherLaunch search dir: ${soDir}}")

            // The flag defaults to true when unset. injectCode is 2 for the plain injector, 4 when
            // installNativeLibraryAB succeeds, and 3 when it fails and the injector is used
            // instead.
            val isUseDefaultSoLib = MmkvUtil.getBoolean("cyriren_library_injector", true)
            val isOldV7 = appContext.packageName == "com.hoot.plugin4ue"
            val injectCode = if (isUseDefaultSoLib || isOldV7) {
                SoInjector.injectSoDir(appContext.classLoader, soDir)
                2
            } else {
                if (LibraryLoaderHelper.installNativeLibraryAB(appContext, soDir.absolutePath)) {
                    4
                } else {
                    SoInjector.injectSoDir(appContext.classLoader, soDir)
                    3
                }
            }
            val classLoader = appContext.classLoader
            // The match ignores case. Even without a match this call still returns true, but the
            // cache stays unset.
            if (classLoader?.toString()?.contains(soDir.path, true) == true) {
                launchChecked = true
            }

            val checkCost = System.currentTimeMillis() - cost

            // statistics cost
            val costMap = hashMapOf(
                "app_so_cost" to "$appSoCost",
                "flutter_so_cost" to "$flutterSoCost",
                "inject_code" to "$injectCode"
            )
            TDMReportUtil.reportEvent3(
                "ei", hashMapOf(
                    "name" to "install_so_finish",
                    "duration" to "$checkCost",
                    "desc" to "$costMap"
                )
            )

            Log.d(
                "SMInterceptor",
                "checkWhetherLaunch canLaunchSuccess: $launchChecked check cost: $checkCost app.so cost:$appSoCost  flutter.so cost:$flutterSoCost"
            )
            return true
        } catch (e: Throwable) {
            AppLog.w("SMInterceptor", "checkWhetherLaunch e:$e")
            val costMap = hashMapOf("reason" to TDMReportUtil.getTruncatedStackTrace(e))
            TDMReportUtil.reportEvent3(
                "ei", hashMapOf(
                    "name" to "check_launch_failed",
                    "desc" to "$costMap"
                )
            )
            return false
        }
    }

    override fun handleIntent(intent: Intent?): Boolean {
        // A null intent is reported as handled without running the launch check.
        if (intent == null) {
            return true
        }
        val cmd = intent.action
        AppLog.i("SMInterceptor", "handleCmd cmd=$cmd")
        // Runs before the action is examined, so every non-null intent can trigger verification
        // and injection.
        val canOpen = canLaunch()
        when (cmd) {
            "launch_club" -> {
                initRouter(intent)
                // check if the classloader injected so successful
                if (!canOpen) {
                    // Extraction runs in the background, so this intent is not retried here. A
                    // later canLaunch call can succeed once the files are in place.
                    unzipSoFromObb()
                }
                TDMReportUtil.reportEvent3("ei", hashMapOf("name" to "check_launch", "scence" to "launch_sdk", "code" to if (canOpen) "1" else "-1"))
            }
            "enter_game_lobby" -> {
                initRouter(intent)
                // check if the classloader injected so successful
                if (!canOpen) {
                    unzipSoFromObb()
                }
                TDMReportUtil.reportEvent3("ei", hashMapOf("name" to "check_launch", "scence" to "game_lobby", "code" to if (canOpen) "1" else "-1"))
            }
        }
        // Returns true only when the check failed and the action is not "enter_game_lobby": a
        // failed "launch_club" gives true, while a successful check or any "enter_game_lobby"
        // gives false.
        return !canOpen && "enter_game_lobby" != cmd
    }

    override fun onServiceCreate() {
        // Only a failed check is reported, and a success is not reported here.
        if (!canLaunch()) {
            TDMReportUtil.reportEvent3("ei", hashMapOf("name" to "check_launch", "scence" to "service_on_create", "code" to "-1"))
        }
    }

}
