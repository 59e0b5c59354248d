/*
 * Binds the first, empty-template row. It shows the selected background and the mask only when its
 * position equals TemplateAdapter.nowSelectIndex, and it reports taps on the row to the adapter's
 * listener.
 */
package com.tencent.codev_icreate.view

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.tencent.codev_icreate.R
import com.tencent.icreate.render.model.RenderData

class TemplateEmptyHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

    private val rootView = rootView

    private fun updateView(clEmpty: ConstraintLayout, position: Int) {
        clEmpty.setBackgroundResource(
            if (position == TemplateAdapter.nowSelectIndex) {
                R.drawable.aic_template_item_select_bg
            } else {
                R.drawable.aic_template_item_bg
            }
        )
    }

    fun bindData(
        renderData: RenderData,
        position: Int,
        onclickListener: TemplateAdapter.OnClickListener?,
    ) {
        val clEmpty: ConstraintLayout = rootView.findViewById(R.id.cl_empty) as ConstraintLayout
        updateView(clEmpty, position)

        val cvMask: RoundImageView = rootView.findViewById(R.id.cv_mask) as RoundImageView
        cvMask.visibility = if (position == TemplateAdapter.nowSelectIndex) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }

        // With a null listener, taps do nothing. The lambda captures this bind's data and
        // position, and a later bind replaces it.
        clEmpty.setOnClickListener {
            onclickListener?.itemClick(renderData, position)
        }
    }

}
