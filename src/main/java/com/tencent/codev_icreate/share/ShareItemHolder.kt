/*
 * Holds one row of the share list, fills its icon and label from a platform entry, and forwards
 * taps on the row to the adapter's listener.
 */
package com.tencent.codev_icreate.share

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tencent.codev_icreate.R

class ShareItemHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
    /**
     * 绑定数据
     * @param sharePlatform CodeVSharePlatform
     * @param listener ShareAdapter.OnClickListener?
     */
    fun bindData(sharePlatform: CodeVSharePlatform, position: Int, listener: ShareAdapter.OnClickListener?) {
        // Views are looked up on every bind rather than cached. The click listener is replaced
        // each time, so a recycled row reports the platform it was last bound to, and a null
        // listener makes taps do nothing.
        val shareIcon: ImageView = rootView.findViewById(R.id.iv_share_icon)
        shareIcon.setImageResource(sharePlatform.iconResId)
        val shareName: TextView = rootView.findViewById(R.id.tv_share_name)
        shareName.text = rootView.context.resources.getText(sharePlatform.nameResId)

        rootView.setOnClickListener {
            listener?.clickShare(sharePlatform)
        }
    }


}
