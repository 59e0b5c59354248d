/*
 * Clips the image to a rounded rectangle over the whole view, with its 8 dp radius turned into
 * pixels.
 */
package com.tencent.codev_icreate.view

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import com.tencent.videocut.utils.DensityUtils

/**
 * An ImageView with rounded corners (8 dp), as the template cards show their cover and mask.
 */
class RoundImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // Reads the view's current size each time the outline is built.
                outline.setRoundRect(0, 0, view.width, view.height, DensityUtils.dp2px(8f).toFloat())
            }
        }
        // Without this the outline shapes only the shadow, and the corners stay square.
        clipToOutline = true
    }
}
