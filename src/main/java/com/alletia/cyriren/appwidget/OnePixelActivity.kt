/*
 * Serves as a nearly invisible launcher step that opens a web permission page and then closes
 * itself. onCreate turns the window into a transparent 200 by 200 box at the top-left corner and
 * reports a click event. It then opens the page and calls sendRefreshBroadcast, which saves the
 * cancel timestamp and asks UserActionReceiver to refresh. Every step sits inside one try with
 * finish in finally, so the activity closes even when something throws.
 */
package com.alletia.cyriren.appwidget

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import app.cyriren.util.UserManager
import com.alletia.common.log.Logger2
import com.alletia.cyriren.utils.report.TDMReportUtil

/**
 * 权限引导前置的 activity，负责显示权限界面
 */
class OnePixelActivity : Activity() {

    private val logTag = "OnePixelActivity"

    /**
     * 记录点击时间，并通知插件刷新数据
     */
    private fun sendRefreshBroadcast() {
        // Failures are only logged, so the caller in onCreate still goes on to finish.
        try {
            // PermissionHintAssistant.shouldShowHint reads this timestamp and hides the hint for
            // five days after it.
            PermissionHintAssistant.saveClickCancelTime()
            // The intent names its component explicitly, so it reaches only UserActionReceiver,
            // where this action leads into the data refresh branch.
            val intent = Intent(applicationContext, UserActionReceiver::class.java)
            // 用户操作
            intent.action = "com.alletia.cyriren.refresh_data"
            sendBroadcast(intent)
        } catch (t: Throwable) {
            t.printStackTrace()
            Logger2.error(logTag, "", t)
        }
    }

    private fun openPermissionPage(intent: Intent?, context: Context) {
        try {
            // Both a null intent and a missing extra give null here, and both fall back to the
            // fixed default URL.
            var url = intent?.getStringExtra("url")
            if (url.isNullOrEmpty()) {
                url = "https://baidu.com"
            }
            val uri = android.net.Uri.parse(url)
                .buildUpon()
                .appendQueryParameter("osType", "1")
                .appendQueryParameter("lang", UserManager.getInstance().lang)
                .appendQueryParameter("brand", Build.BRAND)
                .appendQueryParameter("id", UserManager.getInstance().openId)
                .build()
                .toString() + "#permission"

            val newIntent = Intent(Intent.ACTION_VIEW)

            // The page opens in its own task rather than on top of this activity, which finishes
            // right after the call.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            val uriObj = Uri.parse(uri)
            newIntent.data = uriObj
            Log.i(logTag, "open url $uri")
            context.startActivity(newIntent)
        } catch (t: Throwable) {
            t.printStackTrace()
            Logger2.error(logTag, "", t)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // 隐藏页面
            val decorView = window.decorView
            decorView.setBackgroundColor(Color.TRANSPARENT)

            // 窗口设置
            window.setGravity(Gravity.LEFT or Gravity.TOP)
            val attributes = window.attributes
            // The width and height are in pixels, and the gravity pins the 200 by 200 window to
            // the screen origin at offset 0,0.
            attributes.width = 200
            attributes.height = 200
            attributes.x = 0
            attributes.y = 0
            window.attributes = attributes

            val reportMap = mapOf(
                "name" to "widget_perm_hint_click",
                "extra" to Build.BRAND,
                "type" to AppWidgetHelper.getInstalledWidgetTypes(applicationContext).toString()
            )
            // The report goes out before the page opens, so it is sent even if opening the page
            // fails.
            TDMReportUtil.reportEvent3("ei", reportMap)

            openPermissionPage(intent, this)
            sendRefreshBroadcast()
        } catch (t: Throwable) {
            t.printStackTrace()
            Logger2.error(logTag, "", t)
        } finally {
            // The activity finishes whether every step succeeded or not, so it never stays on
            // screen.
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(logTag, " onDestroy")
    }
}
