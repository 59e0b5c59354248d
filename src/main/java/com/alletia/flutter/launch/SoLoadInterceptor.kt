/*
 * Gates launch on libapp.so and libflutter.so in the OBB library directory. A library is accepted
 * when its MMKV key holds the current app version and the file exists. Otherwise it is hashed
 * against SoConst.MAP_MD5_SO: a pass stores the version so later checks skip hashing, and a
 * failure deletes the file. canLaunch then hands the directory to SoInjector or
 * LibraryLoaderHelper. It caches success in launchChecked only when the class loader's text
 * mentions that directory. handleCommand calls canLaunch and, on failure, unpacks fresh copies on
 * background threads; onServiceCreate calls it too but only reports failure.
 */
package com.alletia.flutter.launch

import android.content.Context
import android.content.Intent
import android.util.Log
import app.cyriren.util.MMKVUtil
import app.cyriren.util.CyrirenUtil
import app.cyriren.util.UserManager
import com.evrivel.ue4.LibraryLoaderHelper
import com.alletia.common.log.Logger2
import com.alletia.flutter.const_.SoConst
import com.alletia.flutter.im.Flags
import com.alletia.flutter.util.SoInjector
import com.alletia.cyriren.utils.report.TDMReportUtil
import java.io.File

class SoLoadInterceptor(context: Context) : Interceptor2(context) {

    /**
     * Once true, canLaunch returns true without any further checks. Unlike the flags below, it is
     * not volatile.
     */
    private var launchChecked = false
    @Volatile
    private var appUnzipping = false
    @Volatile
    private var flutterUnzipping = false

    /**
     * Returns true when the library was already accepted for this app version or when its MD5 now
     * matches; key is the MMKV entry that records the accepting version.
     */
    private fun verifySo(key: String, soName: String): Boolean {
        val srcDir = CyrirenUtil.getObbLibDir(getContext())
        val localSo = File(srcDir, soName)
        if (!isSoValid(key, localSo)) {
            val start = System.currentTimeMillis()
            // The table is keyed by ABI: "libapp.so_arm64", or "libapp.so_armeabi" on 32-bit.
            val abi = if (CyrirenUtil.cpuArchName == "arm64") "arm64" else "armeabi"
            val needMd5 = SoConst.MAP_MD5_SO["${soName}_$abi"].orEmpty()
            val isPass = Md5Verifier.verifyMd5(localSo, needMd5)
            val nowTime = System.currentTimeMillis()
            Log.d("SMInterceptor", "checkWhetherLaunch $soName md5 check cost: ${nowTime - start}")
            if (!isPass) {
                // Deleting the bad file makes isSoValid fail until a new copy passes the hash
                // check.
                localSo.delete()
                Log.d("SMInterceptor", "$soName is mismatch md5")
                return false
            } else {
                // Later calls skip hashing until UserManager reports a different appVersion; the
                // comparison ignores case.
                recordMd5(key)
            }
        } else {
            Log.d("SMInterceptor", "$soName has verified,no need to check md5")
        }
        return true
    }

    private fun initRouter(intent: Intent) {
        try {
            val initRouter = intent.getStringExtra("init_router")
            // A missing extra throws here; the throw is caught and logged below, and init is not
            // called.
            UserManager.getInstance().init(initRouter!!)
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger2.errorWithCause(
                "SMInterceptor",
                "initCore",
                e
            )
        }
    }

    /**
     * Both conditions must hold: the stored version equals the current one, ignoring case, and the
     * file still exists.
     */
    private fun isSoValid(key: String, localSo: File): Boolean {
        return MMKVUtil.getString(key)
            .equals(UserManager.getInstance().appVersion, true) && localSo.exists()
    }

    private fun recordMd5(key: String) {
        MMKVUtil.putString(key, UserManager.getInstance().appVersion)
    }

    private fun unzipSoFromObb() {
        Log.d("SMInterceptor", "tryUnzipSoFromObb()")
        if (!verifySo("slice_app_so_sdk_ver", "libapp.so")) {
            if (appUnzipping) {
                Log.d("SMInterceptor", "is trying unzip app.so ")
            } else {
                Log.d("SMInterceptor", "app mismatch md5 unzip")
                appUnzipping = true
                // Each library gets its own thread, so both can unpack at once.
                Thread { unzipAppSo(this) }.start()
            }
        }
        if (!verifySo("slice_flutter_so_sdk_ver", "libflutter.so")) {
            if (flutterUnzipping) {
                Log.d("SMInterceptor", "is trying unzip flutter.so ")
            } else {
                Log.d("SMInterceptor", "flutter mismatch md5 unzip")
                flutterUnzipping = true
                Thread { unzipFlutterSo(this) }.start()
            }
        }

    }

    private fun unzipAppSo(owner: SoLoadInterceptor) {
        CyrirenUtil.decompressSoFile(owner.getContext(), "libapp.so")
        appUnzipping = false
    }

    private fun unzipFlutterSo(owner: SoLoadInterceptor) {
        CyrirenUtil.decompressSoFile(owner.getContext(), "libflutter.so")
        flutterUnzipping = false
    }

    override fun canLaunch(): Boolean {
        // When Flags.DEFAULT_OFF is false, launch is allowed without any library check.
        if (!Flags.DEFAULT_OFF) {
            Log.d("SMInterceptor", "not use dynamic so and no need check")
            return true
        }
        if (launchChecked) {
            Log.d("SMInterceptor", "has checked and can launch success")
            return true
        }

        try {
            val srcDir = CyrirenUtil.getObbLibDir(getContext())
            val start = System.currentTimeMillis()
            // A failed library returns false before injection and leaves launchChecked false, so
            // the next call checks again.
            if (!verifySo("slice_app_so_sdk_ver", "libapp.so")) return false
            val appCost = System.currentTimeMillis() - start
            if (!verifySo("slice_flutter_so_sdk_ver", "libflutter.so")) return false
            // Time spent on libflutter.so alone, measured from the end of the libapp.so check.
            val flutterCost = System.currentTimeMillis() - start - appCost

            Log.d(
                "SMInterceptor",
                "checkWhetherLaunch search dir: $srcDir}"
            )
            var injectCode: Int
            // inject code: 2 = SoInjector, 4 = LibraryLoaderHelper, 3 = SoInjector after LibraryLoaderHelper failed
            if (MMKVUtil.getBoolean(
                    "cyriren_library_injector",
                    true
                ) || getContext().getPackageName().equals("com.hoot.plugin4ue")
            ) {
                SoInjector.injectSoDir(
                    getContext().getClassLoader(),
                    srcDir
                ).also { injectCode = 2 }
            } else {
                LibraryLoaderHelper.installNativeLibraryAB(
                    getContext(),
                    srcDir.absolutePath
                ).also { injectCode = 4 }.let {
                    if (it) {
                        return@let null
                    } else {
                        return@let SoInjector.injectSoDir(
                            getContext().getClassLoader(),
                            srcDir
                        ).also { injectCode = 3 }
                    }
                }
            }
            // Success is judged by the loader's text containing the directory path, ignoring case.
            // If the path is absent, this call still returns true, but launchChecked stays false,
            // so the checks run again next time.
            val loaderStr = getContext().getClassLoader()?.toString() ?: ""
            if (loaderStr.contains(srcDir.getPath(), true)) {
                launchChecked = true
            }
            val nowTime = System.currentTimeMillis()

            TDMReportUtil.reportEvent(
                "ei", hashMapOf(
                    "name" to "install_so_finish",
                    "duration" to "${nowTime - start}",
                    "desc" to HashMap<String, String>().also {
                        it["app_so_cost"] = "$appCost"
                        it["flutter_so_cost"] = "$flutterCost"
                        it["inject_code"] = "$injectCode"
                    }.toString()
                )
            )
            Log.d(
                "SMInterceptor",
                "checkWhetherLaunch canLaunchSuccess: $launchChecked check cost: ${nowTime - start} app.so cost:$appCost  flutter.so cost:$flutterCost"
            )
        } catch (e: Throwable) {
            Logger2.error(
                "SMInterceptor",
                "checkWhetherLaunch e:$e"
            )
            TDMReportUtil.reportEvent(
                "ei", hashMapOf(
                    "name" to "check_launch_failed",
                    "desc" to HashMap<String, String>().also {
                        it["reason"] = TDMReportUtil.getTruncatedStackTrace(e)
                    }.toString()
                )
            )
            return false
        }
        return true
    }

    override fun handleCommand(intent: Intent?): Boolean {
        // A null intent returns true without running the launch check.
        if (intent == null) return true
        val action = intent.action
        Logger2.info(
            "SMInterceptor",
            "handleCmd cmd=$action"
        )
        // The check runs for every action, including ones not listed below.
        var canLaunch: Boolean = canLaunch()
        if ("launch_club" == action) {
            initRouter(intent)
            if (!canLaunch) {
                unzipSoFromObb()
            }
            TDMReportUtil.reportEvent(
                "ei",
                hashMapOf("name" to "check_launch", "scence" to "launch_sdk", "code" to if (canLaunch) "1" else "-1")
            )
        } else if ("enter_game_lobby" == action) {
            initRouter(intent)
            if (!canLaunch) {
                unzipSoFromObb()
            }
            TDMReportUtil.reportEvent(
                "ei",
                hashMapOf("name" to "check_launch", "scence" to "game_lobby", "code" to if (canLaunch) "1" else "-1")
            )
        }
        // "enter_game_lobby" always yields false; any other action yields true only when the
        // launch check failed. For example, "launch_club" with a failed check returns true.
        return if ("enter_game_lobby" == action) {
            false
        } else {
            !canLaunch
        }
    }

    override fun onServiceCreate() {
        // Only reports a failed check; no unpacking is started from here.
        var canLaunch = canLaunch()
        if (!canLaunch) {
            TDMReportUtil.reportEvent(
                "ei",
                hashMapOf("name" to "check_launch", "scence" to "service_on_create", "code" to "-1")
            )
        }
    }
}
