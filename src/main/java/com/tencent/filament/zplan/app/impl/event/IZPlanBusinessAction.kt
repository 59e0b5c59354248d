/*
 * A handler that receives a business event through its single call method.
 */
package com.tencent.filament.zplan.app.impl.event

interface IZPlanBusinessAction {
    fun call(event: IZPlanBusinessEvent)
}
