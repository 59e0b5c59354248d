// Stand-in for the native scene app (a renderer, not rebuilt here): it runs no scene; the events
// dispatched to it go to the actions registered for their class.
package com.tencent.filament.zplan.app.impl

import com.tencent.filament.zplan.app.impl.event.IZPlanBusinessAction
import com.tencent.filament.zplan.app.impl.event.IZPlanBusinessEvent
import com.tencent.filament.zplan.app.impl.event.ZPlanEventUtil

class FilamentNativeAppV2305 {
    private val actions = mutableMapOf<String, MutableList<IZPlanBusinessAction>>()

    fun register(key: String, action: IZPlanBusinessAction) {
        actions.getOrPut(key) { mutableListOf() } += action
    }

    fun unregister(key: String, action: IZPlanBusinessAction) {
        actions[key]?.remove(action)
    }

    fun dispatchEvent(event: IZPlanBusinessEvent) {
        actions[ZPlanEventUtil.get(event::class)]?.toList()?.forEach { it.call(event) }
    }
}
