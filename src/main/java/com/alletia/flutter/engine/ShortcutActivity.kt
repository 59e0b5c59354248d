/*
 * Launch activity that forwards a link to the Flutter screen and then closes itself. The link
 * comes from the intent data or, failing that, from the stored sns_info string. With neither, it
 * starts the app's launcher activity instead. The link is tagged with game_scene=shortcut, then
 * opened in SNSFlutterActivity. When remote resources are in use but no assembled assets are
 * available yet, the link goes to CyrirenSDK.launchClub instead.
 */
package com.alletia.flutter.engine

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import app.cyriren.util.MMKVUtil
import app.cyriren.util.CyrirenUtil
import com.alletia.flutter.CyrirenSDK
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.cyriren.utils.report.TDMReportUtil

class ShortcutActivity: Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            var url = intent.data
            if (url == null) {
                val sns = MMKVUtil.getString("sns_info")
                // Reports whether a stored link was found: code 1 if sns_info is non-empty, else
                // 0.
                TDMReportUtil.reportEvent3("ei", mapOf(
                    "name" to "shortcut_launch", "code" to (if (sns.isNotEmpty()) "1" else "0")))
                if (sns.isNotEmpty()) {
                    url = Uri.parse(sns)
                } else {
                    val launchActivityName = CyrirenUtil.getLauncherActivityName(this.applicationContext)
                    Log.i("ShortcutActivity","start game activity :$launchActivityName")
                    // If the launcher activity name is null nothing is started, but the activity
                    // still finishes.
                    if (launchActivityName != null) {
                        val executeIntent = Intent(Intent.ACTION_MAIN)
                        executeIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                        executeIntent.component = ComponentName(this.applicationContext, launchActivityName)
                        startActivity(executeIntent)
                    }
                    finish()
                    return
                }
            }
            try {
                // If tagging throws, the error is only printed and the untagged link is used.
                url = url.buildUpon().appendQueryParameter("game_scene", "shortcut").build()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            // Remote mode without assembled assets passes the link as a string to launchClub;
            // otherwise the link is opened directly in this package.
            if (EngineResMgr.isUseRemoteRes && AssetsLoader.instance.getAvailableAssetsInfo() == null) {
                CyrirenSDK.launchClub(this.applicationContext, "$url")
            } else {
                val intent = Intent()
                intent.setPackage(this.applicationContext.packageName)
                intent.data = url
                intent.action = Intent.ACTION_VIEW
                intent.setClass(this,SNSFlutterActivity::class.java)
                startActivity(intent)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        // Reached after success and after any caught exception; the only early exit also calls
        // finish first.
        finish()
    }
}
