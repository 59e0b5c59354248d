/*
 * Shows share platforms in a six-column grid inside a base content dialog and reports the platform
 * the user tapped. initView reads rvShare, which only contentView assigns, so contentView must run
 * first or the lateinit access throws. Callers supply the click callback through onPlatformClick
 * and the items through updatePlatformList.
 */
package com.tencent.codev_icreate.share.view

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tencent.codev_icreate.share.CodeVSharePlatform
import com.tencent.codev_icreate.view.dialog.BaseContentDialog

class SharePlatformDialog(private val context: Context) : BaseContentDialog(context) {

    private val shareAdapter = ShareAdapter()
    private lateinit var rvShare: RecyclerView

    companion object {
        const val SPAN_COUNT = 6
    }

    override fun title(): String = "发布至"

    override fun contentView(): View {
        rvShare = RecyclerView(context)
        return rvShare
    }

    override fun initView(rootView: View) {
        rvShare.adapter = shareAdapter
        rvShare.layoutManager = GridLayoutManager(rvShare.context, SPAN_COUNT)
    }

    fun onPlatformClick(onClick: (platform: CodeVSharePlatform) -> Unit) {
        shareAdapter.setOnListener(object : ShareAdapter.OnClickListener {
            override fun clickShare(platform: CodeVSharePlatform) {
                // The callback runs before dismiss, and rows bound before onPlatformClick was
                // called keep their older listener until they are rebound.
                onClick(platform)
                dismiss()
            }
        })
    }

    fun updatePlatformList(platformList: List<CodeVSharePlatform>) {
        shareAdapter.setAdapterData(platformList)
    }
}
