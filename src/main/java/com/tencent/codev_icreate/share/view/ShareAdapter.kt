/*
 * Feeds a list of share platforms into a RecyclerView with one inflated item per platform, and
 * forwards taps to a single listener. setAdapterData replaces the whole list and redraws every
 * row. setOnListener stores the listener that onBindViewHolder passes to each ShareItemHolder, so
 * a listener set after binding reaches a row only once that row is bound again.
 */
package com.tencent.codev_icreate.share.view

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.tencent.codev_icreate.R
import com.tencent.codev_icreate.share.CodeVSharePlatform

class ShareAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val sharePlatformList: ArrayList<CodeVSharePlatform> = arrayListOf()
    private var clickListener: OnClickListener? = null

    override fun getItemCount(): Int = sharePlatformList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ShareItemHolder).bindData(sharePlatformList[position], position, clickListener)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return ShareItemHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.aic_item_plateform, parent, false)
        )
    }

    fun setAdapterData(platformList: List<CodeVSharePlatform>) {
        this.sharePlatformList.clear()
        this.sharePlatformList.addAll(platformList)
        notifyDataSetChanged()
    }

    fun setOnListener(listener: OnClickListener) {
        clickListener = listener
    }

    interface OnClickListener {

        fun clickShare(platform: CodeVSharePlatform)
    }
}
