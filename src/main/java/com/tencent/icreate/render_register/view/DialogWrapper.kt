package com.tencent.icreate.render_register.view

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View

/**
 * A Dialog built from hooks: build() creates it, lets setupWindow style its window, then inflates
 * onCreateView's view as its content and hands it to onViewCreated. show() builds it first when
 * needed; onShow and onDismiss follow the dialog's own show and dismiss.
 */
abstract class DialogWrapper<T>(private val context: Context) : IDownloadingPanel, View.OnClickListener {
    protected var mDialog: Dialog? = null

    abstract fun onCreateView(layoutInflater: LayoutInflater): View

    abstract fun onViewCreated(rootView: View)

    abstract fun onBindData(data: T)

    abstract fun setupWindow(dialog: Dialog)

    open fun onShow() {}

    open fun onDismiss() {}

    fun build() {
        val dialog = Dialog(context)
        mDialog = dialog
        setupWindow(dialog)
        val rootView = onCreateView(LayoutInflater.from(context))
        dialog.setContentView(rootView)
        dialog.setOnShowListener { onShow() }
        dialog.setOnDismissListener { onDismiss() }
        onViewCreated(rootView)
    }

    override fun show(): Boolean {
        if (mDialog == null) {
            build()
        }
        mDialog?.show()
        return isShowing()
    }

    override fun dismiss() {
        if (isShowing()) {
            mDialog?.dismiss()
        }
    }

    fun isShowing(): Boolean = mDialog?.isShowing == true
}
