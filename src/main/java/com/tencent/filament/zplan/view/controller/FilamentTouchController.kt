package com.tencent.filament.zplan.view.controller

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import com.tencent.filament.zplan.view.event.TouchEvent

/**
 * Turns the render view's touches into the viewer's touch events: down and up, a drag, a tap and a
 * pinch.
 */
class FilamentTouchController(context: Context, private val receiver: ITouchReceiver) {
    interface ITouchReceiver {
        fun doReceiveTouchEvent(event: TouchEvent)
    }

    val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            receiver.doReceiveTouchEvent(TouchEvent(TouchEvent.Type.MOVE, -distanceX, -distanceY))
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            receiver.doReceiveTouchEvent(TouchEvent(TouchEvent.Type.TAP, e.x, e.y))
            return true
        }
    })

    val scaleGestureDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            receiver.doReceiveTouchEvent(TouchEvent(TouchEvent.Type.SCALE, detector.focusX, detector.focusY, detector.scaleFactor))
            return true
        }
    })

    /** Every touch passes here before the detectors: the viewer learns where a gesture starts and ends. */
    fun onTouchEvent(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> receiver.doReceiveTouchEvent(TouchEvent(TouchEvent.Type.DOWN, event.x, event.y))
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> receiver.doReceiveTouchEvent(TouchEvent(TouchEvent.Type.UP, event.x, event.y))
        }
    }
}
