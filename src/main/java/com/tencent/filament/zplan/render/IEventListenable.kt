package com.tencent.filament.zplan.render

import com.tencent.filament.zplan.listener.IJsEventListener

/** The scene's events of a [type] reach the listeners added for it. */
interface IEventListenable {
    fun addEventListener(type: String, listener: IJsEventListener)

    fun removeEventListener(type: String, listener: IJsEventListener)

    fun removeEventListener(type: String)
}
