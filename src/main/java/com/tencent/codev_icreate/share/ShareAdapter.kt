/*
 * Shows one row per share platform in a RecyclerView. setAdapterData replaces the whole list and
 * redraws it, and each row is bound by ShareItemHolder with the click listener as it stands at
 * bind time, which may be null.
 */
package com.tencent.codev_icreate.share

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.tencent.codev_icreate.R

class ShareAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    interface OnClickListener {
        fun clickShare(platform: CodeVSharePlatform)
    }

    private val sharePlatformList = ArrayList<CodeVSharePlatform>()
    private var clickListener: OnClickListener? = null

    override fun getItemCount(): Int {
        return sharePlatformList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only creates ShareItemHolder.
        val holder = holder as ShareItemHolder
        val value = sharePlatformList[position]
        holder.bindData(value, position, clickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.aic_item_plateform, parent, false)
        return ShareItemHolder(itemView)
    }

    /**
     * The caller's list is copied, so later changes to it do not reach the adapter.
     */
    fun setAdapterData(platformList: List<CodeVSharePlatform>) {
        sharePlatformList.clear()
        sharePlatformList.addAll(platformList)
        // Every row redraws, with no per-item animation.
        notifyDataSetChanged()
    }

    fun setOnListener(listener: OnClickListener) {
        clickListener = listener
    }
}
