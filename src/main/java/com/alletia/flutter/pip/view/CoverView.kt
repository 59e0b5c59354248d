/*
 * A FrameLayout that turns drags into step-by-step movement reported to a PositionUpdateListener
 * and treats a nearly stationary release as a click.
 */
package com.alletia.flutter.pip.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

class CoverView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var positionListener: PositionUpdateListener? = null

    init {
        // Setting a null listener still marks the view clickable.
        setOnClickListener(null)
    }

    private var lastX = 0f
    private var lastY = 0f
    private var downX = 0f
    private var downY = 0f

    /**
     * DOWN stores both the start point and the last point. Each MOVE sends the raw-pixel delta
     * since the previous event, so a move from 100 to 105 gives dx 5. DOWN and MOVE also pass to
     * super.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                lastX = ev.rawX
                lastY = ev.rawY
                downX = ev.rawX
                downY = ev.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                val currentX = ev.rawX
                val currentY = ev.rawY

                val xMoveDistance = currentX - lastX
                val yMoveDistance = currentY - lastY

                positionListener?.onPositionChanged(xMoveDistance, yMoveDistance)

                lastX = currentX
                lastY = currentY
            }
            MotionEvent.ACTION_UP -> {
                val upX = ev.rawX
                val upY = ev.rawY
                // A release within 3 pixels of the down point on both axes counts as a click and
                // returns false; any larger release is consumed without reaching children.
                if (kotlin.math.abs(upX - downX) < 3 && kotlin.math.abs(upY - downY) < 3) {
                    performClick()
                    return false
                }
                return true
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    fun setOnPositionUpdateListener(listener: PositionUpdateListener) {
        this.positionListener = listener
    }
}
