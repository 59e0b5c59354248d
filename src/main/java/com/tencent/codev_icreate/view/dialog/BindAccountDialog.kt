/*
 * A centered, non-cancelable dialog that asks the user to confirm binding an account for a share
 * platform. setSharePlatform stores the platform and shows its icon. For CodeVSharePlatform.ZW it
 * also shows a consent tip with a checkbox that starts checked and toggles on each tap. The
 * confirm button calls the OnBindClick listener, but for ZW only while the tip is checked, and the
 * close icon dismisses the dialog.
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
import android.widget.ImageView
import android.widget.TextView
import com.tencent.codev_icreate.R
import com.tencent.icreate.render_register.view.DialogWrapper
import com.tencent.codev_icreate.share.CodeVSharePlatform
import com.tencent.codev_icreate.utils.AppUtils

class BindAccountDialog(private val context: Context) : DialogWrapper<Any>(context) {

    private var ivBindTipCheck: ImageView? = null
    private var tvBindingTips: TextView? = null
    private var tvBindConfirm: TextView? = null
    private var ivPlatformIcon: ImageView? = null
    /**
     * Starts true, so for ZW the confirm button works until the user unchecks the tip.
     * setSharePlatform does not reset it.
     */
    private var isBindTipCheck = true

    private var bindClick: OnBindClick? = null
    private var currentPlatform: CodeVSharePlatform? = null

    override fun onCreateView(inflater: LayoutInflater): View {
        return inflater.inflate(R.layout.aic_dialog_bind_account, null)
    }

    private fun initView(contentView: View) {
        tvBindingTips = contentView.findViewById(R.id.tv_binding_tips)
        ivBindTipCheck = contentView.findViewById(R.id.iv_binding_check)
        tvBindConfirm = contentView.findViewById(R.id.tv_bind_confirm)
        // Shows this app's own icon, looked up by the dialog context's package name.
        contentView.findViewById<ImageView>(R.id.iv_game_icon)
            .setImageDrawable(
                AppUtils.getAppIcon(
                    context?.packageName,
                    context
                )
            )
        ivPlatformIcon = contentView.findViewById(R.id.iv_platform_icon)
        contentView.findViewById<ImageView>(R.id.iv_share_bind_close).setOnClickListener {
            dismiss()
        }

        tvBindConfirm?.setOnClickListener {
            onConfirmClick()
        }

        // The checkbox and the tip text toggle the same flag, so tapping either one has the same
        // effect.
        listOf(ivBindTipCheck, tvBindingTips).forEach {
            it?.setOnClickListener { onBindTipClick() }
        }
    }

    private fun isZwSharePlatform(): Boolean {
        return currentPlatform == CodeVSharePlatform.ZW
    }

    private fun onBindTipClick() {
        // The flag flips first, and then both lambdas read the new value. When unchecked, the
        // dialog shows the unchecked icon and the disabled confirm background.
        isBindTipCheck = !isBindTipCheck

        val updateCheckIcon = {
            ivBindTipCheck?.setImageResource(
                if (isBindTipCheck)
                    R.drawable.aic_dialog_bind_tip_checked
                else
                    R.drawable.aic_dialog_bind_tip_unchecked
            )
        }

        val updateConfirmBg = {
            tvBindConfirm?.setBackgroundResource(
                if (isBindTipCheck)
                    R.drawable.aic_share_bind_confirm
                else
                    R.drawable.aic_share_bind_unable_confirm
            )
        }

        updateCheckIcon()
        updateConfirmBg()
    }

    private fun onConfirmClick() {
        // With ZW and the tip unchecked, the tap is ignored without feedback. Any other platform
        // binds directly, including a null platform before setSharePlatform has been called.
        if (isZwSharePlatform()) {
            if (isBindTipCheck) {
                bindClick?.clickBind()
            }
        } else {
            bindClick?.clickBind()
        }
    }

    override fun onViewCreated(rootView: View) {
        initView(rootView)
    }

    fun setBindClickListener(listener: OnBindClick) {
        this.bindClick = listener
    }

    override fun onBindData(data: Any) {
    }

    fun setSharePlatform(platform: CodeVSharePlatform) {
        this.currentPlatform = platform
        // The view fields are null until onViewCreated runs. Calling this earlier still stores the
        // platform but skips setting the icon and the tip visibility.
        ivPlatformIcon?.setImageResource(platform.appIconResId())

        if (isZwSharePlatform()) {
            tvBindingTips?.visibility = View.VISIBLE
            ivBindTipCheck?.visibility = View.VISIBLE
        } else {
            tvBindingTips?.visibility = View.GONE
            ivBindTipCheck?.visibility = View.GONE
        }
    }


    override fun onClick(v: View?) {
    }

    override fun setupWindow(dialog: Dialog) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val params = attributes
            params.gravity = Gravity.CENTER
            params.width = WindowManager.LayoutParams.WRAP_CONTENT
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = params
            setWindowAnimations(R.style.dialogWindowAnim)
        }

        // Back presses and outside taps cannot close it, so the close icon is the only control
        // here that dismisses it.
        dialog.setCancelable(false)
    }

    interface OnBindClick {
        fun clickBind()
    }
}
