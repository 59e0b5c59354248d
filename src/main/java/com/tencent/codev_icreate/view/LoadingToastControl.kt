/*
 * Controls one loading dialog and pauses the play control view while the dialog shows loading,
 * then resumes playback when loading ends. After removeToastDetail, loadingDialog is null, so the
 * other methods no longer touch a dialog but still change the play status.
 */
package com.tencent.codev_icreate.view

import android.content.Context
import com.tencent.codev_icreate.view.dialog.AicLoadingDialog

class LoadingToastControl(
    private val context: Context,
    private val playControlView: PlayControlView?
) {
    private var loadingDialog: AicLoadingDialog? = null

    init {
        loadingDialog = createLoadingDialog()
    }

    fun createLoadingDialog(): AicLoadingDialog {
        // Returns the existing dialog or a new built one; only init stores the result.
        return loadingDialog ?: AicLoadingDialog(context).apply {
            build()
        }
    }

    fun removeToastDetail() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    /**
     * 设置提示框内容
     */
    fun setToastDetail(shouldShow: Boolean, tips: String = "") {
        if (!shouldShow) {
            // 使用延迟dismiss
            loadingDialog?.delayedDismiss()
            // Playback resumes at once, even though the dialog goes away later.
            playControlView?.changePlayStatus(true)
            return
        }

        loadingDialog?.setNeedShow(shouldShow)
        // 未展示时展示加载框
        if (loadingDialog?.isShowing() == false) {
            loadingDialog?.show()
        }
        // Unlike updateResProgress, this pauses playback on every call that shows loading.
        playControlView?.changePlayStatus(false)

        loadingDialog?.setContentView(tips)
    }

    /**
     * 更新资源进度提示
     */
    fun updateResProgress(
        resFinish: Boolean,
        progress: Float = 0f,
        tipsPre: String = "模板渲染中..."
    ) {
        if (resFinish) {
            loadingDialog?.dismiss()
            playControlView?.changePlayStatus(true)
            return
        }

        if (loadingDialog?.isShowing() == false) {
            loadingDialog?.show()
            // Playback is paused only when this call brings the dialog up.
            playControlView?.changePlayStatus(false)
        }

        var updateText = tipsPre
        if (progress > 0f) {
            // For example, progress 0.456 gives the prefix followed by 45%, since toInt truncates;
            // a progress of zero or below shows the prefix alone.
            updateText += "${(progress * 100).toInt()}%"
        }
        loadingDialog?.setContentView(updateText)
    }
}
