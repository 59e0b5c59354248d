/*
 * Decides whether to start CrashSight crash reporting for a user, then sets it up. initInFlutter
 * and initInProvider each skip if an init time stored today exists and their once flag is on
 * (default true). They then gate on a remote percentage through shouldReport before calling
 * initBugly. initBugly records the time, builds a UserStrategy with the crash callback, picks an
 * app id by env and starts reporting. The shared openId field feeds the callback.
 */
package com.alletia.flutter.util

import android.content.Context
import android.os.Build
import android.text.format.DateUtils
import android.util.Log
import app.cyriren.util.MMKVUtil
import app.cyriren.util.CyrirenUtil
import app.cyriren.util.UserManager
import com.alletia.common.log.Logger
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.uqm.crashsight.crashreport.CrashReport

object BuglyHelper {
    /**
     * Returns false for a ratio outside (0, 100]. Otherwise it turns the percentage into a
     * fraction and leaves the decision to CyrirenUtil.shouldReportProductLog for this openid. Any
     * throwable yields true.
     */
    private fun shouldReport(openid: String, ration: Double): Boolean {
        try {
            if (ration == 0.0) {
                Logger.info("BuglyHelper", "enableBugly ration is $ration")
            }
            return when {
                ration <= 0.0 || ration > 100 -> false
                else -> {
                    val start = System.currentTimeMillis()
                    // For example, ration 25 gives 0.25 and ration 100 gives 1.0.
                    val randow = 1.0 * ration / 100
                    val result = CyrirenUtil.shouldReportProductLog(openid, randow)
                    Logger.warn("BuglyHelper", "shouldReport:$result ration:$ration ratio:$randow takes:${(System.currentTimeMillis() - start)}")
                    result
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            Logger.error("BuglyHelper", "", t)
            return true
        }
    }

    /**
     * This is the ratio used by the native side and by setUserId; missing config gives 0.0, which
     * disables reporting.
     */
    private fun getReportRatio(): Double {
        return PBConfigMgr.getInstance().optDouble("widget_bugly_report_ratio", 0.0)
    }

    /**
     * Holds the last openid passed to initBugly or setUserId; the crash callback attaches it to
     * each report.
     */
    private var openId = ""

    private fun initBugly(context: Context, openid: String) {
        this.openId = openid
        Log.d("BuglyHelper", "init bugly with openid:$openId")
        // An empty openid returns before the init time is stored, so the daily check will not
        // block a later call.
        if (openid.isEmpty()) {
            Log.d("BuglyHelper", "init bugly with openid:$openId")
            return
        }

        // Storing the time lets the once-per-day checks skip later calls made on the same day.
        MMKVUtil.putLong("bugly_init_time", System.currentTimeMillis())
        CrashReport.setServerUrl("https://android.crashsight.qq.com/pb/async")
        val strategy = CrashReport.UserStrategy(context)
        strategy.crashHandleCallback = BuglyCrashCallback()
        strategy.deviceModel = Build.MODEL
        strategy.deviceID = openid

        val env = UserManager.getInstance().env
        // env 0 picks a separate app id, and every other env uses the second one.
        val appId = if (env == 0) "YOUR_CRASHSIGHT_APP_ID_ENV_0" else "YOUR_CRASHSIGHT_APP_ID"
        Log.d("BuglyHelper", "init with env $env , bugly appId:$appId")
        CrashReport.initCrashReport(context, appId, true, strategy)
        CrashReport.setUserId(openid)
    }

    /**
     * 在flutter中初始化bugly
     */
    @JvmStatic
    fun initInFlutter(context: Context, openid: String) {
        //是否今天已经初始化过了
        val initTime = MMKVUtil.getLong("bugly_init_time", 0)
        // With the flag on and a stored time that falls today, init is skipped; the default 0 is
        // never today, so the first run continues.
        val oneInit = PBConfigMgr.getInstance().optBool("flutter_bugly_init_once", true)
        if (oneInit && DateUtils.isToday(initTime)) {
            Log.d("BuglyHelper", "bugly was inited today")
            return
        }

        // The Flutter side reads its own ratio key, and its default of 0.0 turns reporting off.
        val ration = PBConfigMgr.getInstance().optDouble("flutter_bugly_report_ratio", 0.0)
        if (!shouldReport(openid, ration)) {
            Logger.info("BuglyHelper", "initInFlutter disable bulgy")
            return
        }
        initBugly(context, openid)
    }

    /**
     * 在原生侧初始化bugly
     * @param context Context
     */
    fun initInProvider(context: Context, openid: String) {
        //是否今天已经初始化过了
        val initTime = MMKVUtil.getLong("bugly_init_time", 0)
        // This is the same daily gate as initInFlutter, but controlled by a separate native flag.
        val oneInit = PBConfigMgr.getInstance().optBool("native_bugly_init_once", true)
        if (oneInit && DateUtils.isToday(initTime)) {
            Log.d("BuglyHelper", "bugly was inited today")
            return
        }
        if (!shouldReport(openid, getReportRatio())) {
            Logger.info("BuglyHelper", "initInProvider disable bulgy  env:${UserManager.getInstance().env}")
            return
        }
        initBugly(context, openid)
    }

    fun testJavaCrash() {
        CrashReport.testJavaCrash()
    }

    fun testNativeCrash() {
        CrashReport.testNativeCrash()
    }

    /**
     * 设置上报的userid
     * @param openid String
     */
    fun setUserId(openid: String) {
        // The user id is set only if the ratio gate passes; otherwise openId keeps its old value.
        if (!shouldReport(openid, getReportRatio())) {
            Logger.info("BuglyHelper", "disable bulgy")
            return
        }

        this.openId = openid
        CrashReport.setUserId(openid)
    }

    /**
     * Runs when CrashSight starts handling a crash and adds userId to the extra data, creating the
     * map if the parent returns none.
     */
    class BuglyCrashCallback : CrashReport.CrashHandleCallback() {
        @Synchronized
        override fun onCrashHandleStart(crashType: Int, errorType: String, errorMessage: String, errorStack: String): MutableMap<String, String>? {
            var map = super.onCrashHandleStart(crashType, errorType, errorMessage, errorStack)
            if (map == null) {
                map = HashMap()
            }

            map.put("userId", openId)
            return map
        }
    }

}
