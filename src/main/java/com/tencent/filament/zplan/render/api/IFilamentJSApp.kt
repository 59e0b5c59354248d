/*
 * Contract for a JS-driven render app that can dispatch and listen to events, is started from an
 * entry string and draws onto a supplied Surface.
 */
package com.tencent.filament.zplan.render.api

import android.view.Surface
import com.tencent.filament.zplan.render.IEventDispatcher
import com.tencent.filament.zplan.render.IEventListenable

interface IFilamentJSApp : IRender, IEventDispatcher, IEventListenable {
    fun startWithEntry(entry : String)
    fun attachSurface(surface: Surface)
}
