/*
 * Full-screen loading screen shown while remote Flutter assets are assembled, with percentage
 * progress and an error panel offering retry and cancel. onCreate binds the views and calls
 * loadAssets; success hands the AssetsInfo to EngineResMgr.notifyLoadResult and closes, and
 * failure switches to the error panel. The last error code and message are kept so that cancel can
 * pass them to the waiting callers. Close cancels the loader instead. Back key presses are
 * swallowed, so the user must pick one of these buttons.
 */
package com.alletia.flutter.engine

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.alletia.flutter.im.AnimRes
import com.alletia.flutter.im.IdRes
import com.alletia.flutter.im.ImmersiveHelper
import com.alletia.flutter.im.LayoutRes
import com.alletia.flutter.im.R
import com.alletia.flutter.im.StringRes
import com.alletia.cyriren.utils.report.TDMReportUtil

class LoadingActivity : Activity() {
    private lateinit var progressText: TextView
    private lateinit var tips:TextView
    private lateinit var loading:ProgressBar
    private lateinit var errImage:ImageView
    private lateinit var cancel:TextView
    private lateinit var retry:TextView
    private lateinit var errTips:TextView
    /**
     * Reported by the cancel button if no failure has overwritten these fields.
     */
    private var errorCode = -1000
    private var errorMsg = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        ImmersiveHelper.enterImmersiveMode(this)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_loading)
        overridePendingTransition( AnimRes.enter_anim_alpha,0)
        progressText = findViewById(IdRes.tv_progress)
        tips = findViewById(R.id.tips)
        loading = findViewById(R.id.loading)
        errImage = findViewById(IdRes.iv_empty)
        cancel = findViewById(IdRes.back)
        retry = findViewById(IdRes.retry)
        errTips = findViewById(IdRes.err_tips)
        retry.setOnClickListener(clickListener)
        cancel.setOnClickListener(clickListener)
        findViewById<View>(IdRes.close).setOnClickListener(clickListener)

        TDMReportUtil.reportEvent3("ei", hashMapOf("name" to "loading_assets_activity"))
        loadAssets()
    }

    /**
     * A property initializer, so it is built during construction, before onCreate registers it on
     * the buttons.
     */
    private val clickListener = View.OnClickListener { view ->
        when(view.id) {
            IdRes.back -> {
                // Passing the stored failure releases every queued callback, because
                // notifyLoadResult clears the list afterwards.
                EngineResMgr.notifyLoadResult(errorCode, errorMsg,null)
                finish()
            }
            IdRes.retry -> {
                setErrorMode(false)
                loadAssets()
            }
            IdRes.close -> {
                // Close cancels the loader and finishes without calling notifyLoadResult, so
                // queued callbacks stay registered.
                AssetsLoader.instance.cancelByUser()
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        TDMReportUtil.onDestroy2()
    }

    private fun loadAssets() {
        AssetsLoader.instance.assembleAssets(applicationContext, object: AssetsLoadCallback {
            override fun onSuccess(assets: AssetsInfo) {
                EngineResMgr.notifyLoadResult(0,null, assets)
                finish()
            }

            override fun onFailed(code: Int, msg: String) {
                showError(code, msg)
            }

            override fun onProgress(progress: Int, total: Int) {
                // Guards against division by zero; for example 512 of 2048 gives 0.25, shown as
                // 25.00%.
                if (total > 0) {
                    updateProgress(progress*1.0f/total)
                }
            }
        },false)
    }

    private fun showError(code: Int, msg: String) {
        // no error view for this code
        if (code == -1007) {
            return
        }
        setErrorMode(true)
        val failedTips = resources.getString(StringRes.download_failed)
        val noStorage = resources.getString(StringRes.download_storage_err)
        // storage error
        if (code == -1008) {
            errTips.text = String.format(noStorage, code)
        } else {
            errTips.text = String.format(failedTips, code)
        }
        // Clears the stale percentage so the error panel shows no progress text.
        progressText.text = ""
        // Kept for the cancel button, which reports them through notifyLoadResult.
        errorCode = code
        errorMsg = msg
    }

    /**
     * The error views and the progress views are always set to opposite states: true shows the
     * error image, buttons and tips and hides the progress views; false does the reverse.
     */
    private fun setErrorMode(err: Boolean) {
        val mask = if (err) View.VISIBLE else View.GONE
        errImage.visibility = mask
        cancel.visibility = mask
        retry.visibility = mask
        errTips.visibility = mask
        val invert = if (err) View.GONE else View.VISIBLE
        progressText.visibility = invert
        tips.visibility = invert
        loading.visibility = invert
    }

    fun updateProgress(progress: Float) {
        // Expects a fraction from 0 to 1, so 0.4567 becomes 45.67%; String.format uses the default
        // locale, so the decimal separator can be a comma.
        val text = String.format("%.2f", (progress * 100))
        progressText.text = "$text%"
    }

    override fun finish() {
        super.finish()
        // Applies the fade-out on every exit path, since all of them go through finish.
        overridePendingTransition(0,AnimRes.exit_anim_alpha)
    }

    override fun onStart() {
        super.onStart()
        TDMReportUtil.onStart2()
    }

    override fun onStop() {
        super.onStop()
        TDMReportUtil.onStop2()
    }

    override fun onResume() {
        super.onResume()
        TDMReportUtil.onResume2()
    }

    override fun onPause() {
        super.onPause()
        TDMReportUtil.onPause2()
    }

    override fun onRestart() {
        super.onRestart()
        TDMReportUtil.onRestart2()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is consumed, so the screen closes only through its buttons or a successful load.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
