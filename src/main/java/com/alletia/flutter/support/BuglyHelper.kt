/*
 * Decides once per day whether to start the crash reporting library and, if so, starts it with the
 * user's open id. Each public entry point skips when the stored init time is today and its
 * once-per-day config flag is on. It then samples by a configured percentage through
 * shouldEnableBugly, and only then calls initBugly. initBugly records the time, builds a strategy
 * with a crash callback and device data, and picks the app id from the user's environment. The
 * open id is kept in shared state so the callback can attach it to crash reports.
 */
package com.alletia.flutter.support

import android.content.Context
import android.os.Build
import android.text.format.DateUtils
import android.util.Log
import com.alletia.common.log.AppLog
import com.alletia.cyriren.utils.CyrirenUtil
import com.alletia.cyriren.utils.MmkvUtil
import com.alletia.cyriren.utils.UserManager
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.uqm.crashsight.crashreport.CrashReport

object BuglyHelper {
    /**
     * Set by initBugly and read by the crash callback when a crash is handled; stays empty until
     * initBugly runs.
     */
    private var openId = ""

    class BuglyCrashCallback : CrashReport.CrashHandleCallback() {
        @Synchronized
        override fun onCrashHandleStart(
            crashType: Int,
            errorType: String,
            errorMessage: String,
            errorStack: String
        ): MutableMap<String, String> {
            // The parent may return null, so a fresh map is used; the open id is read at crash
            // time, not when the callback was created.
            val extraData = super.onCrashHandleStart(crashType, errorType, errorMessage, errorStack) ?: HashMap()
            extraData.put("userId", openId)
            return extraData
        }
    }

    /**
     * Returns false for a percentage of zero or less or above 100; otherwise the percentage
     * becomes a fraction, so 5.0 becomes 0.05, and is sampled against the open id. If anything
     * throws, the error is logged and the method returns true.
     */
    private fun shouldEnableBugly(openId: String, ration: Double): Boolean {
        try {
            if (ration == 0.0) {
                AppLog.info("BuglyHelper", "enableBugly ration is $ration")
            }
            if (ration <= 0 || ration > 100) {
                return false
            }
            val begin = System.currentTimeMillis()
            val ratio = ration / 100
            val shouldReport = CyrirenUtil.shouldSample(openId, ratio)
            val takes = System.currentTimeMillis() - begin
            AppLog.debug("BuglyHelper", "shouldReport:$shouldReport ration:$ration ratio:$ratio takes:$takes")
            return shouldReport
        } catch (e: Throwable) {
            e.printStackTrace()
            AppLog.error("BuglyHelper", "", e)
        }

        return true
    }

    private fun getReportRatio(): Double {
        return PBConfigMgr.getInstance().getDouble("widget_bugly_report_ratio", 0.0)
    }

    private fun initBugly(context: Context, openId: String) {
        this.openId = openId
        Log.d("BuglyHelper", "init bugly with openid:${this.openId}")
        if (openId.isEmpty()) {
            Log.d("BuglyHelper", "init bugly with openid:${this.openId}")
            return
        }
        // Written before the library starts, so the once-per-day checks skip any further call
        // today; nothing is written for an empty open id.
        MmkvUtil.putLong("bugly_init_time", System.currentTimeMillis())
        CrashReport.setServerUrl("https://android.crashsight.qq.com/pb/async")
        val strategy = CrashReport.UserStrategy(context)
        strategy.setCrashHandleCallback(BuglyCrashCallback())
        strategy.setDeviceModel(Build.MODEL)
        strategy.setDeviceID(openId)
        val env = UserManager.getInstance().env
        val testBuglyId = "YOUR_TEST_BUGLY_APP_ID"
        val prodBuglyId = "YOUR_PROD_BUGLY_APP_ID"
        // Environment 0 selects the test app id; any other value selects the production one.
        val appId = if (env == 0) testBuglyId else prodBuglyId
        Log.d("BuglyHelper", "init with env $env , bugly appId:$appId")
        CrashReport.initCrashReport(context, appId, true, strategy)
        CrashReport.setUserId(openId)
    }

    @JvmStatic
    fun initBuglyForFlutter(context: Context, openId: String) {
        val buglyInitTime = MmkvUtil.getLong("bugly_init_time", 0L)
        // On first run the stored time is 0, which is not today, so the skip does not apply.
        if (PBConfigMgr.getInstance().getBoolean("flutter_bugly_init_once", true) && DateUtils.isToday(buglyInitTime)) {
            Log.d("BuglyHelper", "bugly was inited today")
            return
        }
        val ration = PBConfigMgr.getInstance().getDouble("flutter_bugly_report_ratio", 0.0)
        val enableBugly = shouldEnableBugly(openId, ration)
        if (!enableBugly) {
            AppLog.info("BuglyHelper", "initInFlutter disable bulgy")
            return
        }
        initBugly(context, openId)
    }

    fun initBuglyForNative(context: Context, openId: String) {
        val buglyInitTime = MmkvUtil.getLong("bugly_init_time", 0L)
        if (PBConfigMgr.getInstance().getBoolean("native_bugly_init_once", true) && DateUtils.isToday(buglyInitTime)) {
            Log.d("BuglyHelper", "bugly was inited today")
            return
        }
        // Native init reads its percentage from a different config key than the Flutter path.
        val enableBugly = shouldEnableBugly(openId, getReportRatio())
        if (!enableBugly) {
            AppLog.info("BuglyHelper", "initInProvider disable bulgy " + " env:" + UserManager.getInstance().env)
            return
        }
        initBugly(context, openId)
    }

    fun triggerJavaCrash() {
        CrashReport.testJavaCrash()
    }

    fun triggerNativeCrash() {
        CrashReport.testNativeCrash()
    }
}
