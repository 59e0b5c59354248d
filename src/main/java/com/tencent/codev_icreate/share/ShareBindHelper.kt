/*
 * Shows a bind-account dialog for one share platform and runs the caller's callback when the user
 * taps bind. The dialog is built, given the platform, shown, and then wired up. A bind tap calls
 * onConfirm first and only then dismisses the dialog.
 */
package com.tencent.codev_icreate.share

import android.app.Activity
import com.tencent.codev_icreate.view.dialog.BindAccountDialog

object ShareBindHelper {

    /**
     * 绑定第三方平台
     * @param activity Activity
     * @param sharePlatform CodeVSharePlatform
     * @param onConfirm Function0<Unit>
     */
    fun showBindDialog(activity: Activity, sharePlatform: CodeVSharePlatform, onConfirm: () -> Unit) {
        val dialog = BindAccountDialog(activity)
        dialog.build()
        dialog.setSharePlatform(sharePlatform)
        dialog.show()
        dialog.setBindClickListener(object : BindAccountDialog.OnBindClick {
            override fun clickBind() {
                onConfirm()
                dialog.dismiss()
            }
        })
    }
}
