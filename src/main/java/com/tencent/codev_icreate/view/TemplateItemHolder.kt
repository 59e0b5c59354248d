/*
 * Binds one template row: it shows the name and loads the cover image. When the position equals
 * TemplateAdapter.nowSelectIndex, it switches to the selected background and shows the mask and
 * the usage tip. Only taps on the cover, not on the whole row, reach the adapter's listener, along
 * with this row's data and position.
 */
package com.tencent.codev_icreate.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.tencent.codev_icreate.R
import com.tencent.codev_icreate.utils.Logger
import com.tencent.codev_icreate.view.imageloader.ImageLoader
import com.tencent.icreate.render.model.RenderData

class TemplateItemHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

    private val rootView = rootView

    fun bindData(
        renderData: RenderData,
        position: Int,
        onclickListener: TemplateAdapter.OnClickListener?,
    ) {
        Logger.e("nowSelectIndex==${TemplateAdapter.nowSelectIndex}")
        val clTemplateItemBg: ConstraintLayout =
            rootView.findViewById(R.id.cl_template_item_bg) as ConstraintLayout
        clTemplateItemBg.setBackgroundResource(
            if (position == TemplateAdapter.nowSelectIndex) {
                R.drawable.aic_template_item_select_bg
            } else {
                R.drawable.aic_template_item_bg
            }
        )

        val cvMask: RoundImageView = rootView.findViewById(R.id.cv_mask) as RoundImageView
        // The mask and tip use INVISIBLE rather than GONE, so they keep their space and the row
        // layout does not shift when the selection moves.
        cvMask.visibility =
            if (position == TemplateAdapter.nowSelectIndex) View.VISIBLE else View.INVISIBLE

        val tvUseTips: TextView = rootView.findViewById(R.id.tv_use_tips) as TextView
        tvUseTips.visibility =
            if (position == TemplateAdapter.nowSelectIndex) View.VISIBLE else View.INVISIBLE

        val tvTemplateName: TextView = rootView.findViewById(R.id.tv_template_name) as TextView
        tvTemplateName.text = renderData.name

        val ivCover: ImageView = rootView.findViewById(R.id.iv_cover) as RoundImageView
        // The cover is loaded again on every bind, using renderData.cover as the source and this
        // view's context.
        ImageLoader.load(rootView.context, renderData.cover).into(ivCover)

        ivCover.setOnClickListener {
            onclickListener?.itemClick(renderData, position)
        }
    }

}
