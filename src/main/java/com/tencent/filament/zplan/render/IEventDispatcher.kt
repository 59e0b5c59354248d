package com.tencent.filament.zplan.render

import com.tencent.zplan.zplantracing.ZPlanSpanContext

interface IEventDispatcher {
    /** Sends [event] with its JSON [data] into the scene. */
    fun dispatch(event: String, data: String?, parent: ZPlanSpanContext? = null)
}
