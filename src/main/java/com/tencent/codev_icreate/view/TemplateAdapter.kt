/*
 * Lists template entries in a RecyclerView. Position 0 uses the empty-template layout and every
 * later position uses the item layout. setAdapterData replaces the whole list, and each bind hands
 * the holder its RenderData, its position and the current click listener. The selected row is kept
 * in a companion field that every adapter instance shares and that both holder types read while
 * binding.
 */
package com.tencent.codev_icreate.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.tencent.codev_icreate.R
import com.tencent.icreate.render.model.RenderData

class TemplateAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val templateData = mutableListOf<RenderData>()

    private var onClickListener: OnClickListener? = null

    companion object {
        const val TYPE_EMPTY = 0
        const val TYPE_ITEM = 1

        /**
         * Holds the index of the highlighted row, which both holders compare with the position
         * they bind. After it changes, rows keep their old highlight until they are bound again,
         * for example through setAdapterData.
         */
        var nowSelectIndex = 0
    }

    interface OnClickListener {
        fun itemClick(renderData: RenderData, position: Int)
    }

    override fun getItemCount(): Int {
        return templateData.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is TemplateItemHolder -> {
                holder.bindData(templateData[position], position, onClickListener)
            }
            is TemplateEmptyHolder -> {
                holder.bindData(templateData[position], position, onClickListener)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        return when (viewType) {
            TYPE_EMPTY -> {
                view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.aic_empty_template, parent, false)
                TemplateEmptyHolder(view)
            }
            else -> {
                view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.aic_item_template, parent, false)
                TemplateItemHolder(view)
            }
        }
    }

    fun setAdapterData(templateList: List<RenderData>) {
        templateData.clear()
        templateData.addAll(templateList)
        notifyDataSetChanged()
    }

    fun setListener(onClickListener: OnClickListener) {
        this.onClickListener = onClickListener
    }

    /**
     * Only the first row gets TYPE_EMPTY, so three entries give empty, item, item. The first
     * RenderData must still exist, because it is passed to the empty holder's click.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            return TYPE_EMPTY
        } else {
            TYPE_ITEM
        }
    }
}
