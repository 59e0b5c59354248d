/*
 * Base for centered modal dialogs that share one frame layout and let subclasses supply the body,
 * title and extra setup. After the shared layout is inflated, onViewCreated adds the subclass's
 * contentView into the frame container, wires the close icon to dismiss, sets the title text, and
 * only then calls initView, so subclasses find their content already attached. setupWindow makes
 * the window transparent, wrap-sized, dimmed behind and not cancelable, leaving the close icon as
 * the dialog's own way out.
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
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.tencent.codev_icreate.R
import com.tencent.icreate.render_register.view.DialogWrapper

/**
 *
 * desc: 全局的提示对话框
 */
abstract class BaseContentDialog(private val context: Context) :
    DialogWrapper<Any>(context) {

    private var container: FrameLayout? = null

    override fun onCreateView(layoutInflater: LayoutInflater): View {
        return layoutInflater.inflate(R.layout.aic_dialog_codev_base, null, true)
    }

    override fun onClick(p0: View?) {

    }

    override fun onBindData(data: Any) {
    }


    override fun onViewCreated(rootView: View) {
        //添加内容
        initViewInner(rootView)

        // Runs after initViewInner so the subclass content and title are already in place.
        initView(rootView)
    }

    override fun setupWindow(dialog: Dialog) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val params = attributes.also {
                it.gravity = Gravity.CENTER
                it.width = WindowManager.LayoutParams.WRAP_CONTENT
                it.height = WindowManager.LayoutParams.WRAP_CONTENT
            }
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = params

            setWindowAnimations(R.style.dialogWindowAnim)
        }
        // With cancel disabled, the back key no longer closes the dialog.
        dialog.setCancelable(false)
    }

    abstract fun contentView(): View

    abstract fun initView(rootView: View)

    abstract fun title(): String

    private fun initViewInner(rootView: View) {
        // If the layout has no fl_content_container, container stays null and contentView() is
        // never called.
        container = rootView.findViewById<FrameLayout?>(R.id.fl_content_container)?.also {
            val contentView = contentView()
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.CENTER
            it.addView(contentView, params)
        }

        rootView.findViewById<ImageView>(R.id.iv_share_bind_close).setOnClickListener {
            dismiss()
        }

        rootView.findViewById<TextView>(R.id.tv_title).text = title()
    }
}
