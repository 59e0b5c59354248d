/*
 * Scene click business events; each data subclass carries a uin, so equal uins give equal events.
 */
package com.tencent.filament.zplan.scene.xwconnect.event

import com.tencent.filament.zplan.app.impl.event.IZPlanBusinessEvent

open class ZPlanSceneClickEvent : IZPlanBusinessEvent {
    data class OnClickCreateMiniXW(val uin: Long) : ZPlanSceneClickEvent()
    data class OnClickGift(val uin: Long) : ZPlanSceneClickEvent()
}
