/*
 * A centered, dimmed loading dialog that cannot be cancelled, built on DialogWrapper. It inflates
 * its layout, binds a description text and a tip icon in onViewCreated, and rewrites the
 * description as a download percentage on each updateProgress call. The view fields are lateinit,
 * so setContentVisibility, setTipIcon and updateProgress must only run after onViewCreated. Data
 * binding, clicks and onShow do nothing.
 */
package com.tencent.icreate.render_register.view

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.tencent.icreate.render_register.R
import java.util.Locale

class DefaultDownloadingDialog(context: Context) : DialogWrapper<Any>(context){
    private lateinit var descriptionTv: TextView
    private lateinit var ivTipIcon: ImageView

    private fun initView(rootView: View) {
        descriptionTv = rootView.findViewById(R.id.description_tv)
        ivTipIcon = rootView.findViewById(R.id.iv_tip_icon)
    }

    override fun onBindData(data: Any) {

    }

    private fun setContent(content: String) {
        // Empty text hides the view with GONE so it takes no space. Any non-empty text shows it
        // again, overriding an earlier setContentVisibility(false).
        descriptionTv.setVisibility(if (content.isNotEmpty()) View.VISIBLE else View.GONE)
        descriptionTv.text = content
    }

    override fun onClick(v: View?) {

    }

    override fun onCreateView(layoutInflater: LayoutInflater): View {
        // Inflated without a parent, so the root's XML layout params are ignored and its size
        // comes from the WRAP_CONTENT window settings in setupWindow.
        return layoutInflater.inflate(R.layout.layout_light_render_loading, null)
    }

    override fun onDismiss() {
        super.onDismiss()
    }

    override fun onShow() {
    }

    override fun onViewCreated(rootView: View) {
        initView(rootView)
    }

    fun setContentVisibility(isShow: Boolean) {
        descriptionTv.visibility = (if (isShow) View.VISIBLE else View.GONE)
    }

    fun setTipIcon(resId: Int) {
        ivTipIcon.visibility = View.VISIBLE
        ivTipIcon.setImageResource(resId)
    }

    override fun setupWindow(dialog: Dialog) {
        // Android requires this feature request to happen before the dialog's content view is
        // added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = dialog.window
        window?.run {
            // Color 0 is fully transparent, so the default dialog frame is not drawn behind the
            // layout.
            setBackgroundDrawable(ColorDrawable(0))
            val params = getAttributes()
            params.gravity = Gravity.CENTER
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setAttributes(params)
            //设置弹出动画
            setWindowAnimations(R.style.DefaultLightLoadingAnimation)
        }

        // Back presses and outside taps cannot close the dialog, so it stays until code dismisses
        // it.
        dialog.setCancelable(false)

    }

    override fun updateProgress(progress: Float) {
        // Progress is a 0–1 fraction: 0.456 becomes 45.6, truncates to 45, and %% adds a literal
        // percent sign. Locale.ROOT keeps the digits ASCII.
        val content = java.lang.String.format(Locale.ROOT, "渲染资源下载中%d%%", (progress * 100).toInt())
        setContent(content)
    }
}
