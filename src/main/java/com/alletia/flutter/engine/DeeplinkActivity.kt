package com.alletia.flutter.engine

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.alletia.flutter.CyrirenSDK
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.flutter.im.StringRes

class DeeplinkActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val intent = intent
                val uri: Uri? = intent.data
                if (EngineResMgr.isUseRemoteRes && AssetsLoader.instance
                        .getAvailableAssetsInfo() == null
                ) {
                    if (uri?.scheme == "codev" && uri.host == "cyriren") {
                        val path: String? = uri.path
                        val hasPath = !(path.isNullOrEmpty())
                        if (hasPath || !uri.query.isNullOrEmpty()) {
                            val params: String = (uri.path ?: "") + "?" + (uri.query ?: "")
                            CyrirenSDK.launchClub(applicationContext, params)
                        }
                    }
                } else {
                    val thismIntent = Intent()
                    // The package and class are both set, so the intent resolves only to
                    // SNSFlutterActivity inside this app.
                    thismIntent.setPackage(applicationContext.packageName)
                    thismIntent.data = uri
                    thismIntent.action = "android.intent.action.VIEW"
                    thismIntent.setClass(this, SNSFlutterActivity::class.java)
                    startActivity(thismIntent)
                }
            } else {
                Toast.makeText(
                    this,
                    applicationContext.getString(StringRes.not_support_cur_sys_os),
                    Toast.LENGTH_LONG
                ).show()
                Log.e(
                    "DeeplinkActivity",
                    "This feature is not supported on devices below Android 5.0"
                )
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        // Any exception above is only printed, so super.onCreate and finish always run.
        super.onCreate(savedInstanceState)
        finish()
    }
}
