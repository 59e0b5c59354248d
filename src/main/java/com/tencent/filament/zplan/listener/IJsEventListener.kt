package com.tencent.filament.zplan.listener

/** An event that a JS scene sends to the app: its type and its JSON data. */
interface IJsEventListener {
    fun onEvent(type: String, data: String?)
}
