/*
 * Fills one platform row with its icon and name from resource ids and sends taps on the row to the
 * adapter's listener.
 */
package com.tencent.codev_icreate.share.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.tencent.codev_icreate.R
import com.tencent.codev_icreate.share.CodeVSharePlatform

class ShareItemHolder constructor(private val rootView: View) : RecyclerView.ViewHolder(rootView) {

    fun bindData(
        sharePlatform: CodeVSharePlatform,
        position: Int,
        clickListener: ShareAdapter.OnClickListener?
    ) {
        rootView.findViewById<ImageView>(R.id.iv_share_icon)
            .setImageResource(sharePlatform.iconResId)
        rootView.findViewById<TextView>(R.id.tv_share_name)
            .setText(rootView.context.resources.getText(sharePlatform.nameResId))
        // The listener is captured at bind time: if it is null, taps do nothing, and each rebind
        // replaces the previous click handler.
        rootView.setOnClickListener {
            clickListener?.clickShare(sharePlatform)
        }
    }
}
