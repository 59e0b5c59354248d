/*
 * Defines lifecycle business events: foreground and background singletons under one open base
 * type.
 */
package com.tencent.filament.zplan.scene.xwconnect.event

import com.tencent.filament.zplan.app.impl.event.IZPlanBusinessEvent

open class ZPlanLifeCycleEvent : IZPlanBusinessEvent {
    object OnForegroundEvent : ZPlanLifeCycleEvent()

    object OnBackgroundEvent : ZPlanLifeCycleEvent()
}
