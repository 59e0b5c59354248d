package com.tencent.filament.zplan.app.impl.event

import kotlin.reflect.KClass

object ZPlanEventUtil {
    /** The key that actions for events of [eventClass] are registered under. */
    fun get(eventClass: KClass<out IZPlanBusinessEvent>): String = eventClass.java.name
}
