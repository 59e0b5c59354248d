/*
 * A top-anchored, non-cancelable dialog with a single description line, used both for load
 * progress and for short tips. show() sets a needShow flag, and delayedDismiss() clears it and
 * schedules a check one second later, so a show() in between keeps the dialog open. The text view
 * is bound in onViewCreated, so the text setters work only after the view exists.
 */
package com.tencent.codev_icreate.view.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.tencent.codev_icreate.R
import com.tencent.codev_icreate.template.ViewWindowSetting
import com.tencent.icreate.render_register.view.DialogWrapper
import com.tencent.videocut.utils.DensityUtils
import com.tencent.videocut.utils.thread.ThreadUtils

class AicLoadingDialog(context: Context) : DialogWrapper<Any>(context) {
    /**
     * This field is lateinit, so reading it before initView runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var descriptionTv: TextView
    private var needShow: Boolean = false

    private fun initView(contentView: View) {
        descriptionTv = contentView.findViewById(R.id.description_tv)
    }

    override fun onBindData(data: Any) {
    }

    override fun onClick(v: View?) {
    }

    override fun onCreateView(inflater: LayoutInflater): View {
        ViewWindowSetting.setDialogFullWindow(mDialog?.window)
        return inflater.inflate(R.layout.aic_dialog_export, null)
    }

    override fun onDismiss() {
        super.onDismiss()
    }

    override fun onShow() {}

    override fun onViewCreated(rootView: View) {
        initView(rootView)
    }

    fun setContentView(text: String) {
        // An empty string hides the line with GONE, so the dialog shrinks instead of keeping a
        // blank row.
        descriptionTv.visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE
        descriptionTv.text = text
    }

    fun setContentVisibility(isVisible: Boolean) {
        descriptionTv.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun setNeedShow(needShow: Boolean) {
        this.needShow = needShow
    }

    override fun setupWindow(dialog: Dialog) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val params = attributes
            params.gravity = Gravity.TOP
            // Places the window 100dp below the top edge, converted to pixels for the device
            // density.
            params.y = DensityUtils.dp2px(100f)
            params.width = WindowManager.LayoutParams.WRAP_CONTENT
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = params
            setWindowAnimations(R.style.dialogWindowAnim)
        }

        dialog.setCancelable(false)
    }

    override fun show(): Boolean {
        setNeedShow(true)
        return super.show()
    }

    fun showTips(text: String) {
        // show() sets needShow to true and delayedDismiss() clears it right away, so the tip
        // closes after one second unless show() is called again first.
        setContentView(text)
        show()
        delayedDismiss()
    }

    // Dismisses after a second unless show() was called again in the meantime
    fun delayedDismiss() {
        setNeedShow(false)
        ThreadUtils.postDelayed({
            if (!needShow) {
                dismiss()
            }
        }, 1_000L)
    }

    override fun updateProgress(progress: Float) {
        // Progress is a fraction: 0.456 becomes 45.6, and toInt truncates that to 45, so the label
        // ends in "45%".
        setContentView("加载中..." + (progress * 100).toInt() + "%")
    }

}
