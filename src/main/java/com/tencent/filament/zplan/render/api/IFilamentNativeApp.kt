/*
 * Contract for a native render app that can dispatch and listen to events, is started from an
 * entry and an optional business scene with an Int result, and reports an Int id.
 */
package com.tencent.filament.zplan.render.api

import com.tencent.filament.zplan.business.api.IBusinessScene
import com.tencent.filament.zplan.render.IEventDispatcher
import com.tencent.filament.zplan.render.IEventListenable

interface IFilamentNativeApp : IRender, IEventDispatcher, IEventListenable {
    fun startWithEntry(entry: String, scene: IBusinessScene?): Int

    fun getNativeAppId(): Int
}
